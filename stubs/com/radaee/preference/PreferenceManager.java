package com.radaee.preference;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the reader library's key-value store, which no registry serves: keeps its values in memory.
 */
public class PreferenceManager {

    public static final Companion Companion = new Companion();

    private static PreferenceManager instance;
    private final Map<String, Object> values = new HashMap<>();

    public static final class Companion {

        public synchronized PreferenceManager getInstance() {
            if (instance == null) instance = new PreferenceManager();
            return instance;
        }
    }

    public synchronized void putString(String key, String value) {
        values.put(key, value);
    }

    public synchronized void putInt(String key, int value) {
        values.put(key, value);
    }

    public synchronized String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public synchronized int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
