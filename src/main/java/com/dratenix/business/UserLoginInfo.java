package com.dratenix.business;

import android.text.TextUtils;

import java.util.Date;

/**
 * Cette classe permet de gérer des informations d'authentification d'un utilisateur.
 */
public class UserLoginInfo
{
    private String _login;
    private String _password;
    private String _token;
    private Date _tokenValidity;
    private boolean _keepLoggedIn;

    /**
     * Constructeur par défaut.
     */
    private UserLoginInfo()
    {
        // Private, so outside code gets an instance only through the public constructors or
        // newInstanceWithToken.
        _login = null;
        _password = null;
        _token = null;
        _tokenValidity = null;
        _keepLoggedIn = false;
    }

    /**
     * Constructeur de la classe. Retourne une instance initialisée avec les données de connexion
     * spécifiées.
     *
     * @param login    L'identifiant de connexion de l'utilisateur.
     * @param password Le mot de passe relatif à cet identifiant.
     */
    public UserLoginInfo(String login, String password)
    {
        this();

        setLogin(login);
        setPassword(password);
    }

    /**
     * Retourne une instance initialisée avec les données spécifiées.
     *
     * @param login        L'identifiant de connexion de l'utilisateur.
     * @param accessToken Le jeton d'accès de l'utilisateur.
     */
    public static UserLoginInfo newInstanceWithToken(String login, String accessToken)
    {
        // No validity date is set here, so isTokenValid stays false. With no password, isValid is
        // also false until setTokenValidity is given a future date.
        UserLoginInfo instance = new UserLoginInfo();

        instance.setLogin(login);
        instance.setToken(accessToken);

        return instance;
    }

    /**
     * Constructeur de la classe.
     *
     * @param login         L'identifiant de connexion de l'utilisateur.
     * @param password      Le mot de passe relatif à cet identifiant.
     * @param keepLoggedIn Indique si l'utilisateur a demandé de conserver des identifiants pour être
     *                      connecté automatiquement.
     */
    public UserLoginInfo(String login, String password, boolean keepLoggedIn)
    {
        this(login, password);

        // Set after this(login, password), which leaves it false.
        _keepLoggedIn = keepLoggedIn;
    }

    /**
     * Constructeur de la classe.
     *
     * @param login         L'identifiant de l'utilisateur.
     * @param password      Le mot de passe relatif à cet identifiant.
     * @param keepLoggedIn Indique si l'utilisateur a demandé de conserver des identifiants pour être
     *                      connecté automatiquement.
     * @param accessToken Le jeton d'accès associé aux identifiants.
     * @param tokenValidity La date de validité du jeton d'accès.
     */
    public UserLoginInfo(String login, String password, boolean keepLoggedIn, String accessToken, Date tokenValidity)
    {
        this(login, password);

        _keepLoggedIn = keepLoggedIn;
        setToken(accessToken);
        setTokenValidity(tokenValidity);
    }

    /**
     * Lit l'état de validité de ces informations de connexion.
     *
     * @return Vrai si l'identifiant est défini avec un mot de passe ou un jeton valide. Sinon faux.
     */
    public boolean isValid()
    {
        final boolean loginEmpty = TextUtils.isEmpty(_login);
        // && binds tighter than ||, so the result is true when the login is non-empty and either
        // the password is non-empty or the token is still valid.
        return !loginEmpty && !TextUtils.isEmpty(_password) || !loginEmpty && isTokenValid();
    }

    /**
     * Lit l'identifiant de l'utilisateur.
     *
     * @return La chaîne qui représente l'identifiant.
     */
    public String getLogin()
    {
        return _login;
    }

    /**
     * Assigne l'identifiant de l'utilisateur.
     *
     * @param login La chaîne qui représente l'identifiant.
     */
    private void setLogin(String login)
    {
        // Private, so the login cannot change after construction.
        _login = login;
    }

    /**
     * Lit le mot de passe relatif à l'identifiant.
     *
     * @return La chaîne qui représente le mot de passe.
     */
    public String getPassword()
    {
        return _password;
    }

    /**
     * Assigne le mot de passe relatif à l'identifiant.
     *
     * @param password La chaîne qui représente le mot de passe.
     */
    private void setPassword(String password)
    {
        // Private as well, so the password is fixed after construction.
        _password = password;
    }

    /**
     * Lit la valeur associée à {@link #_keepLoggedIn}.
     *
     * @return Vrai si l'utilisateur a demandé de conserver ses identifiants pour se connecter
     * automatiquement.
     */
    public boolean doesKeepLoggedIn()
    {
        return _keepLoggedIn;
    }

    /**
     * Lit la valeur associée à {@link #_tokenValidity}.
     *
     * @return La date de validité du jeton d'accès {@link #_token} ou <code>null</code> si aucune date n'a été
     * spécifiée.
     */
    public Date getTokenValidity()
    {
        return _tokenValidity;
    }

    /**
     * Assigne la valeur associée à {@link #_tokenValidity}.
     *
     * @param tokenValidity La date de validité du jeton d'accès.
     */
    public void setTokenValidity(Date tokenValidity)
    {
        _tokenValidity = tokenValidity;
    }

    /**
     * Lit la valeur associée à {@link #_token}.
     *
     * @return La chaîne représentant le jeton d'accès de l'utilisateur.
     */
    public String getToken()
    {
        return _token;
    }

    /**
     * Assigne la valeur associée à {@link #_token}.
     *
     * @param token La chaîne représentant le jeton d'accès de l'utilisateur.
     */
    public void setToken(String token)
    {
        _token = token;
    }

    /**
     * Lit l'état de validité actuel du jeton.
     * @return <code>true</code> si le jeton est valable, <code>false</code> sinon.
     */
    public boolean isTokenValid()
    {
        Date validity = getTokenValidity();
        // The token is valid only strictly before its validity date. A null date means invalid,
        // not unlimited, and an empty token is never valid.
        return !TextUtils.isEmpty(_token) && validity != null && new Date().compareTo(validity) < 0;
    }

    /**
     * Réinitialise le jeton d'accès et sa date de validité.
     */
    public void clearToken() {
        // Afterwards, isValid depends only on the login and the password.
        setToken(null);
        setTokenValidity(null);
    }
}
