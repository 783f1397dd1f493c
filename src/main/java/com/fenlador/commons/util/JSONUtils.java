package com.fenlador.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper méthods dedicated to JSON interpretation.
 *
 */
public class JSONUtils {

	/**
	 * Renvoie un <code>JSONObject</code> ou <code>JSONArray</code> respectif à l'objet <code>object</code> si celui-ci
	 * est un itérable ou une Map, sinon l'objet <code>object</code> lui-même
	 * 
	 * @param object
	 *            Objet itérable, Map ou autre à convertir en JSON-ware
	 * @return <code>JSONObject</code> ou <code>JSONArray</code> correspondant à la Map ou l'itérable, ou l'objet
	 *         <code>object</code> lui-même.
	 * @throws JSONException
	 *             Erreur de parsing du JSON
	 */
	@SuppressWarnings("unchecked")
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			// Keys are converted with toString(), so keys that differ but print the same overwrite
			// each other.
			Map<String, Object> map = (Map) object;
			for (Object key : map.keySet()) {
				json.put(key.toString(), toJSON(map.get(key)));
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			for (Object value : ((Iterable) object)) {
				// Iterable elements are put as they are, without the recursive toJSON applied to
				// map values.
				json.put(value);
			}
			return json;
		} else {
			return object;
		}
	}
	// --------------
	// UTILITIES
	// --------------
	public static boolean isEmptyObject(JSONObject object) {
		// names() returns null when the object has no keys, which is how emptiness is detected
		// here.
		return object.names() == null;
	}
	// -------------------
	// OBJECT TO MAPS
	// -------------------
	
	/**
	 * Cast du <code>JSONObject</code> obtenu en <code>HashMap</code> à partir d'un <code>JSONObject</code> et de la clé de ce dernier.
	 * @param object <code>JSONObject</code> "père"
	 * @param key Clé dont une map va être extrait
	 * @return <code>HashMap</code> [clé:valeur] contenus dans l'objet JSON
	 * @throws JSONException Erreur de parsing du JSON
	 */
	public static HashMap<String, Object> getMap(JSONObject object, String key) throws JSONException {
		return toMap(object.getJSONObject(key));
	}
	
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
		    String key = keysItr.next();
		    Object value = object.get(key);

		    map.put(key, fromJson(value));
		}
		return map;
	}

	public static ArrayList<Object> toList(JSONArray array) throws JSONException {
		ArrayList<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object json) throws JSONException {
		// JSONObject.NULL is mapped to a Java null, so map entries and list elements can be null.
		if (json == JSONObject.NULL) {
			return null;
		} else if(json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if(json instanceof JSONArray) {
			return toList((JSONArray) json);
		} else {
			return json;
		}
	}

	/**
	 * Values that are not supported, such as Float or custom objects, are dropped silently rather
	 * than raising an error.
	 */
	public static JSONObject toJSONStrict(Map<String, Object> collection) throws ClassCastException {
		return new JSONObject(getJsonableCopy(collection));
	}

	public static JSONArray toJSONStrict(Collection<Object> collection) throws ClassCastException {
		return new JSONArray(getJsonableCopy(collection));
	}
	
	private static Map<String, Object> getJsonableCopy(Map<String, Object> collection) throws ClassCastException {
		Map<String, Object> copy = new LinkedHashMap<String, Object>();
		for (String key : collection.keySet()) {
			Object item = collection.get(key);
			if (item instanceof Map) {
				copy.put(key, getJsonableCopy((Map) item));
			} else if (item instanceof Collection) {
				copy.put(key, getJsonableCopy((Collection) item));
			} else if (item == null) {
				copy.put(key, JSONObject.NULL);
			} else if (item instanceof String || item instanceof Character || item instanceof Boolean 
				|| JSONObject.NULL.equals(item)
				|| item instanceof Integer || item instanceof Long || item instanceof Double) {
				copy.put(key, item);
			}
		}
		return copy;
	}
	
	private static Collection<Object> getJsonableCopy(Collection<Object> collection) throws ClassCastException {
		Collection<Object> copy = new ArrayList<Object>();
		for (Object item : collection) {
			if (item instanceof Map) {
				copy.add(getJsonableCopy((Map) item));
			} else if (item instanceof Collection) {
				copy.add(getJsonableCopy((Collection) item));
			} else if (item == null) {
				copy.add(JSONObject.NULL);
			} else if (item instanceof String || item instanceof Character
				|| item instanceof Boolean 
				|| JSONObject.NULL.equals(item)
				|| item instanceof Integer || item instanceof Long || item instanceof Double) {
				copy.add(item);
			}
		}
		return copy;
	}
	
}
