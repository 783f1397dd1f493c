/*
 * Holds the identity of an installation as four string entries and hands out copies of them, so
 * callers can change what they receive without changing the identity.
 */
package com.fenlador.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Identity of one installation of an application, sent as the meta of every webservice request.
 */
public class Identity {
    private final HashMap<String, String> _values = new HashMap<String, String>();

    public Identity(String packageName, String versionName, int versionCode, String installationId) {
        _values.put("package_name", packageName);
        _values.put("version_name", versionName);
        // The version code is stored as text so that every value in the map is a String.
        _values.put("version_code", Integer.toString(versionCode));
        _values.put("installation_id", installationId);
    }

    public Map<String, Object> export() {
        return new HashMap<String, Object>(_values);
    }

    public Map<String, String> exportStrings() {
        return new HashMap<String, String>(_values);
    }
}
