package com.dratenix.business;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.dratenix.adapters.database.ValueAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Cette classe permet de gérer les informations personnelles d'un client.
 */
public class Customer
{
    /**
     * Both formats use the same pattern. Parsing uses Locale.US so the device language does not
     * affect it.
     */
    private static final String CUSTOMER_CREATION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    private static final String CUSTOMER_SYNC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * Declaration order is the fallback display order in getOrderedKnownKeys and the scan order of
     * both getEnum methods.
     */
    public enum KnownKeys
    {
        /**
         * The number keys the readonly, hidden and type arrays, and the text is the name matched
         * by getEnum(String). Both must stay unique, since lookups return the first match.
         */
        ID(1, "id"),
        DATE(2, "date"),
        TITLE(3, "civilite"),
        LASTNAME(4, "nom"),
        FIRSTNAME(5, "prenom"),
        SOCIETY(6, "societe"),
        BADGE_ID(7, "id_badge"),
        CUSTOM_1(8, "custom_1"),
        CUSTOM_2(9, "custom_2"),
        EMAIL(10, "email"),
        MOBILE_PHONE(11, "tel_mobile"),
        FUNCTION(12, "fonction"),
        VISITOR_ID(13, "id_visiteur"),
        POSTAL_CODE(14, "code_postal"),
        SYNC_DATE(15, "syncdate");

        private final int _id;
        private final String _name;

        private KnownKeys(int id, String name)
        {
            _id = id;
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public int intVal()
        {
            return _id;
        }

        /**
         * Exact, case-sensitive match on the text name. An unknown or null name returns null.
         */
        public static KnownKeys getEnum(String name)
        {
            KnownKeys[] list = KnownKeys.values();

            for(int i = 0; i < list.length; i++) {
                if(list[i].toString().equals(name)) {
                    return list[i];
                }
            }

            return null;
        }

        /**
         * Returns null when no key carries this number.
         */
        public static KnownKeys getEnum(int id)
        {
            KnownKeys[] list = KnownKeys.values();

            for(int i = 0; i < list.length; i++) {
                if(list[i].intVal() == id) {
                    return list[i];
                }
            }

            return null;
        }
    }

    private UUID _id;
    private Date _date;
    private Date _syncdate;
    private String _title;
    private String _lastname;
    private String _firstname;
    private String _society;
    private String _badgeId;
    private String _custom1;
    private String _custom2;
    private String _mobilePhone;
    private String _email;
    private String _function;
    private String _visitorId;
    private String _postalCode;
    private ArrayList<KnownKeys> _orderedKeys;
    private SparseBooleanArray _readonlies;
    private SparseBooleanArray _hidden;
    private SparseArray<ValueAdapter.ValueType> _types;

    /**
     * Constructeur de la classe.
     */
    public Customer()
    {
        _id = null;
        _date = null;
        _syncdate = null;
        _title = null;
        _lastname = null;
        _firstname = null;
        _society = null;
        _badgeId = null;
        _custom1 = null;
        _custom2 = null;
        _mobilePhone = null;
        _email = null;
        _function = null;
        _visitorId = null;
        _postalCode = null;
        _orderedKeys = new ArrayList<KnownKeys>();
        // Sized to the number of keys, since each array holds at most one entry per key.
        _readonlies = new SparseBooleanArray(KnownKeys.values().length);
        _hidden = new SparseBooleanArray(KnownKeys.values().length);
        _types = new SparseArray<ValueAdapter.ValueType>(KnownKeys.values().length);

        // Default hidden keys. Nothing in this class changes them afterwards, so isHidden always
        // reflects this list.
        _hidden.put(KnownKeys.ID.intVal(), true);
        _hidden.put(KnownKeys.BADGE_ID.intVal(), true);
        _hidden.put(KnownKeys.VISITOR_ID.intVal(), true);
        _hidden.put(KnownKeys.TITLE.intVal(), true);
        _hidden.put(KnownKeys.MOBILE_PHONE.intVal(), true);
        _hidden.put(KnownKeys.EMAIL.intVal(), true);
        _hidden.put(KnownKeys.SYNC_DATE.intVal(), true);

        // Default readonly keys. Later setValue calls never alter the flag for ID, DATE, BADGE_ID
        // or VISITOR_ID, but a tracked SYNC_DATE assignment overwrites it.
        _readonlies.put(KnownKeys.ID.intVal(), true);
        _readonlies.put(KnownKeys.BADGE_ID.intVal(), true);
        _readonlies.put(KnownKeys.VISITOR_ID.intVal(), true);
        _readonlies.put(KnownKeys.DATE.intVal(), true);
        _readonlies.put(KnownKeys.SYNC_DATE.intVal(), true);
    }

    /**
     * Assigne une valeur pour les clés données par {@link KnownKeys}. Les clés inconnues sont
     * ignorées.
     *
     * @param key   La chaîne dont la valeur doit être marquée.
     * @param value La valeur associée à la clé.
     * @throws IllegalArgumentException Si le type de la valeur n'est pas compatible avec la clé.
     */
    public void setValue(String key, Object value) throws IllegalArgumentException
    {
        KnownKeys enumKey = null;

        // Unknown or null keys are ignored without error, whereas a bad value type throws.
        if((enumKey = KnownKeys.getEnum(key)) != null) {
            setValue(enumKey, value);
            return;
        }
    }

    /**
     * Assigne une valeur pour la clé donnée.
     *
     * @param knownKey La clé dont la valeur doit être assignée.
     * @param value    La valeur associée à la clé. Doit être une chaîne ou un {@link UUID} pour {@link KnownKeys#ID}, une chaîne, un {@link Long} ou une {@link Date} pour {@link KnownKeys#DATE} et {@link KnownKeys#SYNC_DATE}, une chaîne pour les autres clés.
     * @throws IllegalArgumentException Si le type de la valeur n'est pas compatible avec la clé.
     */
    public void setValue(KnownKeys knownKey, Object value) throws IllegalArgumentException
    {
        // Always tracked, so the key joins the display order and its readonly flag is recomputed.
        setValue(knownKey, value, true);
    }

    /**
     * Assigne une valeur pour la clé donnée et spécifie si la clé doit être suivie (ordre des clés
     * et statut lecture seule).
     *
     * @param knownKey  La clé dont la valeur doit être assignée.
     * @param value     La valeur associée à la clé. Doit être une chaîne ou un {@link UUID} pour {@link KnownKeys#ID}, une chaîne, un {@link Long} ou une {@link Date} pour {@link KnownKeys#DATE} et {@link KnownKeys#SYNC_DATE}, une chaîne pour les autres clés.
     * @param tracked   Spécifie si la clé est ajoutée à l'ordre des clés et si son statut lecture seule est mis à jour.
     * @throws IllegalArgumentException Si le type de la valeur n'est pas compatible avec la clé.
     */
    public void setValue(KnownKeys knownKey, Object value, boolean tracked) throws IllegalArgumentException
    {
        // A null value skips the type check; for string keys it clears the field.
        if(value != null) {
            switch(knownKey) {
                case ID:
                    if(!(value instanceof String) && !(value instanceof UUID))
                        throw new IllegalArgumentException(value.getClass() + " is not compatible with the type of " + knownKey.toString());
                    break;

                case DATE:
                case SYNC_DATE:
                    if(!(value instanceof String) && !(value instanceof Long) && !(value instanceof Date))
                        throw new IllegalArgumentException(value.getClass() + " is not compatible with the type of " + knownKey.toString());
                    break;

                case TITLE:
                case LASTNAME:
                case FIRSTNAME:
                case SOCIETY:
                case BADGE_ID:
                case CUSTOM_1:
                case CUSTOM_2:
                case MOBILE_PHONE:
                case EMAIL:
                case FUNCTION:
                case VISITOR_ID:
                case POSTAL_CODE:
                    if(!(value instanceof String))
                        throw new IllegalArgumentException(value.getClass() + " is not compatible with the type of " + knownKey.toString());
                    break;
            }
        }

        // Une clé suivie avec une valeur non vide devient lecture seule.
        if(tracked && knownKey != Customer.KnownKeys.ID && knownKey != Customer.KnownKeys.DATE && knownKey != Customer.KnownKeys.BADGE_ID && knownKey != Customer.KnownKeys.VISITOR_ID) {
            // Conversely, a null value or an empty string makes the key editable. ID, DATE,
            // BADGE_ID and VISITOR_ID keep their flag whatever the value.
            _readonlies.put(knownKey.intVal(), value != null && (!(value instanceof String) || (((String)value).length() != 0)));
        }

        // Duplicates are kept here; getOrderedKnownKeys keeps the position of the first
        // assignment.
        if(tracked) _orderedKeys.add(knownKey);

        // The readonly flag and the key order are already updated when a date string below fails
        // to parse and throws.
        switch(knownKey) {
            case ID:
                // A string must be in the canonical UUID form, or UUID.fromString throws
                // IllegalArgumentException.
                _id = value instanceof UUID ? (UUID)value : UUID.fromString((String)value);
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.UUID);
                break;
            case DATE:
                if(value instanceof Date) {
                    _date = (Date)value;

                } else if(value instanceof Long) {
                    // A Long is taken as milliseconds since the epoch.
                    _date = new Date((Long)(value));

                } else if(value instanceof String) {
                    // An empty string fails to parse here and throws, unlike SYNC_DATE.
                    SimpleDateFormat sdf = new SimpleDateFormat(CUSTOMER_CREATION_DATE_FORMAT, Locale.US);
                    try {
                        _date = sdf.parse((String)value);
                    } catch(ParseException e) {
                        throw new IllegalArgumentException("Date format could not be parsed. Expected format : " + CUSTOMER_CREATION_DATE_FORMAT);
                    }
                }
                // The type is recorded on every assignment. getType falls back to Text only for
                // keys never assigned.
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Date);
                break;
            case SYNC_DATE:
                if(value instanceof Date) {
                    _syncdate = (Date)value;
                } else if(value instanceof Long) {
                    _syncdate = new Date((Long)(value));
                } else if(value instanceof String) {
                    // An empty string clears the sync date instead of failing to parse.
                    if(TextUtils.isEmpty((String)value)) {
                        _syncdate = null;
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat(CUSTOMER_SYNC_DATE_FORMAT, Locale.US);
                        try {
                            _syncdate = sdf.parse((String)value);
                        } catch(ParseException e) {
                            throw new IllegalArgumentException("Date format could not be parsed. Expected format : " + CUSTOMER_SYNC_DATE_FORMAT);
                        }
                    }
                }
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Date);
                break;
            case TITLE:
                _title = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case LASTNAME:
                _lastname = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case FIRSTNAME:
                _firstname = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case SOCIETY:
                _society = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case BADGE_ID:
                _badgeId = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case CUSTOM_1:
                _custom1 = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case CUSTOM_2:
                _custom2 = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case MOBILE_PHONE:
                _mobilePhone = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Telephone);
                break;
            case EMAIL:
                _email = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Email);
                break;
            case FUNCTION:
                _function = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case VISITOR_ID:
                _visitorId = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
            case POSTAL_CODE:
                _postalCode = (String)value;
                _types.put(knownKey.intVal(), ValueAdapter.ValueType.Text);
                break;
        }
    }

    /**
     * Assigne le statut lecture seule d'une clé. Y compris après que sa valeur ait été assignée.
     *
     * @param key      La clé dont le statut de lecture seule doit être assigné.
     * @param readonly Si vrai, la clé est lecture seule et ne pourra pas être modifiée par
     *                 l'utilisateur.
     */
    public void setReadonly(KnownKeys key, boolean readonly)
    {
        // Stays in force until the next tracked assignment of the same key recomputes it, except
        // for the keys setValue never touches.
        _readonlies.put(key.intVal(), readonly);
    }

    /**
     * Lecture de l'identifiant unique du {@link Customer}.
     *
     * @return L'{@link UUID} représentant l'identifiant unique.
     */
    public UUID getId()
    {
        return _id;
    }

    /**
     * Lecture du titre du client.
     *
     * @return La chaîne représentant le titre du client.
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Lecture du nom de famille du client.
     *
     * @return La chaîne représentant le nom de famille du client.
     */
    public String getLastname()
    {
        return _lastname;
    }

    /**
     * Lecture du prénom du client.
     *
     * @return La chaîne représentant le prénom du client.
     */
    public String getFirstname()
    {
        return _firstname;
    }

    /**
     * Lecture du nom de la société du client.
     *
     * @return La chaîne représentant le nom de société du client.
     */
    public String getSociety()
    {
        return _society;
    }

    /**
     * Lecture de la date de création du client.
     *
     * @return La date de création du client.
     */
    public Date getDate()
    {
        return _date;
    }

    /**
     * Lecture de la date de synchronisation du client.
     *
     * @return La date de synchronisation du client.
     */
    public Date getSyncDate() {
        return _syncdate;
    }

    /**
     * Mise à jour de la date de synchronisation avec l'instant actuel.
     */
    public void updateSyncDate() {
        // Only the field changes; the key order, type and readonly flag are left as they were.
        _syncdate = new Date();
    }

    /**
     * Liste l'identifiant du badge associé au client.
     *
     * @return La chaîne représentant l'identifiant du badge associé au client.
     */
    public String getBadgeId()
    {
        return _badgeId;
    }

    /**
     * Lecture de la première valeur arbitraire du client.
     *
     * @return La chaîne représentant la première valeur arbitraire du client.
     */
    public String getCustom1()
    {
        return _custom1;
    }

    /**
     * Lecture de la seconde valeur arbitraire du client.
     *
     * @return La chaîne représentant la seconde valeur arbitraire du client.
     */
    public String getCustom2()
    {
        return _custom2;
    }

    /**
     * Lecture de la fonction du client.
     *
     * @return La chaîne représentant la fonction occupée par le client dans leur société.
     */
    public String getFunction()
    {
        return _function;
    }

    /**
     * Lecture du numéro de téléphone / GSM du client.
     *
     * @return La chaîne représentant le numéro de téléphone du client.
     */
    public String getMobilePhone()
    {
        return _mobilePhone;
    }

    /**
     * Lecture du courriel du client.
     *
     * @return La chaîne représentant le courriel du client.
     */
    public String getEmail()
    {
        return _email;
    }

    /**
     * Lecture de l'identifiant visiteur du client.
     *
     * @return La chaîne représentant l'identifiant visiteur du client.
     */
    public String getVisitorId()
    {
        return _visitorId;
    }

    /**
     * Lecture du code postal du client.
     *
     * @return La chaîne représentant le code postal du client.
     */
    public String getPostalCode()
    {
        return _postalCode;
    }

    @Override
    public String toString()
    {
        // Null parts become empty but both spaces stay, so a customer with only the last name "X"
        // gives " X ".
        StringBuilder builder = new StringBuilder();
        String str;
        if((str = getTitle()) == null) str = "";
        builder.append(str);
        builder.append(' ');
        if((str = getLastname()) == null) str = "";
        builder.append(str);
        builder.append(' ');
        if((str = getFirstname()) == null) str = "";
        builder.append(str);

        return builder.toString();
    }

    /**
     * Lecture du statut lecture seule d'une clé.
     *
     * @param key La clé dont le statut doit être lu.
     * @return Vrai si la clé est lecture seule et ne peut pas être modifiée par l'utilisateur.
     */
    public boolean isReadonly(KnownKeys key)
    {
        // DATE is always readonly, whatever setReadonly stored.
        if(key == KnownKeys.DATE) {
            return true;
        }

        return _readonlies.get(key.intVal(), false);
    }

    /**
     * Lecture du statut caché d'une clé.
     *
     * @param key La clé dont le statut doit être lu.
     * @return Vrai si la clé doit être cachée.
     */
    public boolean isHidden(KnownKeys key)
    {
        return _hidden.get(key.intVal(), false);
    }

    /**
     * Lecture du type d'une clé.
     *
     * @param key La clé dont le type doit être lu.
     * @return Le type de la clé. {@link ValueAdapter.ValueType#Text} est retourné si aucun type n'est connu pour la clé.
     */
    public ValueAdapter.ValueType getType(KnownKeys key)
    {
        return _types.get(key.intVal(), ValueAdapter.ValueType.Text);
    }

    /**
     * Liste les {@link KnownKeys}, d'abord dans l'ordre où leurs valeurs ont été assignées, puis
     * les clés restantes.
     *
     * @return Les clés {@link KnownKeys} ordonnées.
     */
    public ArrayList<KnownKeys> getOrderedKnownKeys()
    {
        // Each key appears once. For example, assigning EMAIL, then LASTNAME, then EMAIL again
        // gives EMAIL, LASTNAME, then ID, DATE, TITLE, FIRSTNAME and the rest in declaration
        // order.
        KnownKeys[] base = KnownKeys.values();
        ArrayList<KnownKeys> keys = new ArrayList<KnownKeys>(base.length);

        for(KnownKeys k : _orderedKeys) {
            if(!keys.contains(k)) keys.add(k);
        }

        for(int i = 0; i < base.length; i++) {
            if(!keys.contains(base[i])) {
                keys.add(base[i]);
            }
        }

        return keys;
    }

    /**
     * Liste les {@link KnownKeys} non cachées, d'abord dans l'ordre où leurs valeurs ont été
     * assignées, puis les clés restantes.
     *
     * @return Les clés {@link KnownKeys} ordonnées et visibles.
     */
    public ArrayList<KnownKeys> getOrderedVisibleKnownKeys()
    {
        // Hidden keys are dropped in both passes. With default flags and nothing assigned, the
        // result is DATE, LASTNAME, FIRSTNAME, SOCIETY, CUSTOM_1, CUSTOM_2, FUNCTION, POSTAL_CODE.
        KnownKeys[] base = KnownKeys.values();
        ArrayList<KnownKeys> keys = new ArrayList<KnownKeys>(base.length);

        for(KnownKeys k : _orderedKeys) {
            if(!isHidden(k) && !keys.contains(k)) keys.add(k);
        }

        for(int i = 0; i < base.length; i++) {
            if(!keys.contains(base[i]) && !isHidden(base[i])) {
                keys.add(base[i]);
            }
        }

        return keys;
    }
}
