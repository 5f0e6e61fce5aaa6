/*
 * Backs SettingsStore with a private SharedPreferences file and stores each setting as a string.
 */
package com.cyvonix.android.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.common.local.SettingsStore;

public class AndroidSettingsStore extends SettingsStore
{
    public static final String PREFS_NAME = "com.cyvonix.android.settings";

    public static SharedPreferences prefs;

    public static void init()
    {
        setImplementation(new AndroidSettingsStore());
        // prefs is only assigned here, so init must run before doGet or doPut; a key that has
        // never been written reads as null.
        prefs = RDIOApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs()
    {
        return prefs;
    }

    @Override
    public String doGet(String key)
    {
        return prefs.getString(key, null);
    }

    @Override
    public void doPut(String key, String val)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit writes to storage synchronously on the calling thread before returning.
        editor.commit();
    }
}
