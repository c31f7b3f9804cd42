/*
 * Singleton over the app's default SharedPreferences that stores the remembered-devices JSON and
 * numbered program JSON strings. The first getInstance call fixes the context, and later calls
 * ignore their argument. Getters return null when nothing is saved, and writes use apply.
 */
package com.lorratix.comboray.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class UserSession {

	private SharedPreferences sharedPreferences;
	private Context context;

	private static UserSession userSession;

	public static UserSession getInstance(Context context) {
        if (userSession == null) {
            userSession = new UserSession(context);
        }
        return userSession;
    }

	/**
	 * The context is kept so versionCheck can look up the package's version code.
	 */
	private UserSession(Context context) {
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		this.context = context;
	}

    public String getDeviceList() {
        return sharedPreferences.getString("remembered_devices", null);
    }

    public void saveDeviceList(String json) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("remembered_devices", json);
        editor.apply();
    }

	/**
	 * The key is built from the number, so program 3 is stored under "program_3".
	 */
	public String getProgram(int programNumber) {
        return sharedPreferences.getString("program_" + programNumber, null);
	}

	public void setProgram(int programNumber, String json) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("program_" + programNumber, json);
        editor.apply();
	}

    // wipes stored preferences when the last recorded version is older than 40
    public void versionCheck() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            int version = packageInfo.versionCode;
            // A missing key gives -1, so the first run clears everything and records the current
            // version code; a stored code of 40 or more leaves preferences alone.
            int lastVersion = sharedPreferences.getInt("last_version", -1);
            if (lastVersion < 40) {
                // Clear and putInt share one editor, so the new version code is kept after the
                // wipe.
                sharedPreferences.edit().clear().putInt("last_version", version).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the preferences are left unchanged.
            e.printStackTrace();
        }
    }
}
