package com.cyvonix.common.i18n;

/**
 * A placeholder key (one of CommonStrings' DELIM_* values, e.g. "[num]") and the text that replaces it.
 */
public class KeyValue {

    private final String key;
    private final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
