/*
 * Declares a string-keyed store with typed getters and setters for strings, string arrays, string
 * maps, ints, longs, their arrays, floats and doubles and booleans. It also offers putDefault
 * variants, removal, clearing, a snapshot of all entries through getAll and namespaced views.
 * NamespacedDataStore builds such a view by prefixing keys with the namespace and a dot.
 */
package de.lanteno.storage;

import java.util.Map;

public interface DataStore {
    Map<String, Object> getAll();

    String getString(String key);
    void putString(String key, String value);
    void putDefaultString(String key, String value);

    String[] getStringArray(String key);
    void putStringArray(String key, String[] value);
    void putDefaultStringArray(String key, String[] value);

    Map<String, String> getStringMap(String key);
    void putStringMap(String key, Map<String, String> map);
    void putDefaultStringMap(String key, Map<String, String> map);

    int getInt(String key);
    void putInt(String key, int value);
    void putDefaultInt(String key, int value);

    int[] getIntArray(String key);
    void putIntArray(String key, int[] value);
    void putDefaultIntArray(String key, int[] value);

    long getLong(String key);
    void putLong(String key, long value);
    void putDefaultLong(String key, long value);

    long[] getLongArray(String key);
    void putLongArray(String key, long[] value);
    void putDefaultLongArray(String key, long[] value);

    float getFloat(String key);
    void putFloat(String key, float value);
    void putFloatArray(String key, float[] value);

    double getDouble(String key);
    void putDouble(String key, double value);
    void putDefaultDouble(String key, double value);

    boolean getBoolean(String key);
    void putBoolean(String key, boolean value);
    void putDefaultBoolean(String key, boolean value);

    void remove(String key);
    void clear();

    /**
     * In NamespacedDataStore the returned view writes through to this store, so a value put under
     * key b in namespace a is seen here under a.b.
     */
    DataStore namespace(String namespace);
}
