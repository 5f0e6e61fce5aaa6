/*
 * Static facade over one platform-supplied settings implementation: setImplementation installs it,
 * and put, get and the user name and password helpers all delegate to its doPut and doGet.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.utils.Log;

public abstract class SettingsStore {

    private static SettingsStore instance;

    public static void setImplementation(SettingsStore newInstance) {
	instance = newInstance;
    }
    
    /**
     * Logs but still returns null when nothing is installed, so put and get need setImplementation
     * to have run first.
     */
    private static SettingsStore getInstance() {
	if (instance == null) {
	    Log.error("SettingsStore", "No implementation set");
	}
	return instance;
    }
    
    public abstract void doPut(String key, String value);
    
    public static void put(String key, String value) {
	getInstance().doPut(key,  value);
    }

    public abstract String doGet(String key);
    
    public static String get(String key) {
	return getInstance().doGet(key);
    }
    
    /**
     * An unset value comes back as an empty string instead of null.
     */
    public static String getUserName() {
        String ret = get("userName");
        return ret != null ? ret : "";
    }
    
    public static void setUserName(String userName) {
        put("userName", userName);
    }

    public static String getPassword() {
        String ret = get("password");
        return ret != null ? ret : "";
    }

    public static void setPassword(String password) {
        put("password", password);
    }

}
