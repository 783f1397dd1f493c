package com.dratenix.business;

import java.util.Date;

/**
 * Cette classe permet de gérer les informations liées à des badges.
 */
public class Badge
{
    /**
     * Default format is exactly eight digits. String.matches anchors both ends, so "12345678"
     * passes while "1234567" and "123456789" fail.
     */
    private static final String DEFAULT_CODE_REGEX = "[0-9]{8}";

    /**
     * Expression régulière qui permet de remplacer celle par défaut.
     *
     * @see #DEFAULT_CODE_REGEX
     */
    private static String _overrideCodeRegex;

    /**
     * Permet de dire si le badge est toujours actif (valide) ou s'il a été désactivé (invalide).
     */
    public enum State
    {
        /**
         * getValue returns these fixed numbers, not the ordinal, so reordering the constants does
         * not change them.
         */
        UNKNOWN(3),
        VALID(1),
        INVALID(0);

        private final int value;

        State(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    private Customer _customer;
    private String _code;
    private boolean _codeValid;
    private State _state;
    private Date _validationDate;
    private String _displayName;


    /**
     * Constructeur par défaut.
     */
    public Badge()
    {
        // A badge built here has no code, so _codeValid stays false and _displayName stays null
        // until they are set.
        _customer = null;
        _code = null;
        _state = State.UNKNOWN;
        _validationDate = null;
    }

    /**
     * Autre constructeur de la classe.
     *
     * @param code Le code du badge.
     */
    public Badge(String code)
    {
        this();

        setCode(code);
    }

    /**
     * Lit le {@link Customer} associé.
     *
     * @return Une instance initialisée de {@link Customer} ou <code>null</code> si aucun n'a été
     * spécifiée.
     */
    public Customer getCustomer()
    {
        return _customer;
    }

    /**
     * Assigne un {@link Customer} au {@link Badge}.
     *
     * @param customer Une instance initialisée de {@link Customer} ou nulle pour supprimer le
     *                 client actuellement associé.
     */
    public void setCustomer(Customer customer)
    {
        _customer = customer;
    }

    /**
     * Lit le code du {@link Badge}.
     *
     * @return La chaîne qui représente le code.
     */
    public String getCode()
    {
        return _code;
    }

    /**
     * Assigne le code du {@link Badge}.
     *
     * @param code La chaîne qui représente le code.
     */
    private void setCode(String code)
    {
        _code = code;
        checkCodeValidity();
    }

    /**
     * Lit l'état actuel du {@link Badge}.
     *
     * @return Le {@link State} du {@link Badge}.
     */
    public State getState()
    {
        return _state;
    }

    /**
     * Assigne l'état du {@link Badge}. Le passage à l'état valide enregistre la date de validation.
     *
     * @param state Le {@link State} du {@link Badge}.
     */
    public void setState(State state)
    {
        // The validation date is stamped only on a transition into VALID. Setting VALID again
        // keeps the first date, and leaving VALID does not clear it.
        if (state == State.VALID && _state != State.VALID) {
            setValidationDate(new Date());
        }
        _state = state;
    }

    /**
     * Reprend l'état de validité du code associée à ce {@link Badge}. Si le code est <code>null</code>,
     * elle retourne <code>false</code>.
     * @return Si le code est conforme à l'expression régulière.
     */
    public boolean isCodeValid() {
        return _codeValid;
    }

    /**
     * Assigne l'état de conformité du code à l'expression régulière prévue.
     * @param valid Si le code est valide suivant l'expression régulière utilisée par l'application.
     */
    private void setCodeValid(boolean valid) {
       _codeValid = valid;
    }

    /**
     * Assigne l'état de validité du code suivant l'expression régulière personnalisée si elle est
     * définie, ou celle par défaut sinon.
     */
    private void checkCodeValidity() {
        // A null code is always invalid. When the override is set, it fully replaces the default
        // pattern.
        setCodeValid(_code != null && _code.matches(_overrideCodeRegex == null ?
                DEFAULT_CODE_REGEX : _overrideCodeRegex));
    }

    /**
     * Lit l'expression régulière personnalisée utilisée pour vérifier la conformité d'un code.
     *
     * @return L'expression régulière ou <code>null</code> si celle par défaut est utilisée.
     * @see #DEFAULT_CODE_REGEX
     */
    public String getOverrideCodeRegex() {
        return _overrideCodeRegex;
    }

    /**
     * Assigne une expression régulière pour vérifier un code, à la place de celle par défaut.
     *
     * @param regex L'expression régulière de validation du code.
     */
    public void setOverrideCodeRegex(String regex) {
        // The pattern is static, so it applies to every badge checked from now on, but only this
        // badge's validity is recomputed here.
        _overrideCodeRegex = regex;
        checkCodeValidity();
    }

    public Date getValidationDate() {
        return _validationDate;
    }

    public void setValidationDate(Date validationDate) {
        _validationDate = validationDate;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public void setDisplayName(String displayName)
    {
        _displayName = displayName;
    }
}
