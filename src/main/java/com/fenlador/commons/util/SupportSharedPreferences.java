/*
 * Saves preference edits through Editor.apply(), which updates memory at once and writes to disk
 * asynchronously.
 */
package com.fenlador.commons.util;

import android.content.SharedPreferences;

public final class SupportSharedPreferences {

	public static void apply(SharedPreferences.Editor prefsEditor) {
		applyGingerbread(prefsEditor);
	}

	private static void applyGingerbread(SharedPreferences.Editor prefsEditor) {
		prefsEditor.apply();
	}

}
