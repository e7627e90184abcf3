package de.lanteno.datastore;

import java.util.Map;

/**
 * A typed key-value store.
 * <p>
 * Individual implementations may chose to ignore requests to store transient
 * data. Putting data into transient storage will not cause side effects,
 * such as auto-saving.
 * </p>
 * <p>
 * Keys can be namespaced using either the {@link #namespace(String)} method or the
 * {@link NamespacedDataStore} class.
 * </p>
 */
public interface DataStore {
  /**
   * Return all entries. Executes potentially slow conversion operations.
   */
  Map<String, Object> getAll();

  /**
   * Primitive getters cannot signal absence through their return value. Check contains first when
   * a missing key must be told apart from a stored zero or false.
   */
  String getString(String key);

  void putString(String key, String value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientString(String key, String value);

  String[] getStringArray(String key);

  void putStringArray(String key, String[] value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientStringArray(String key, String[] value);

  Map<String, String> getStringMap(String key);

  void putStringMap(String key, Map<String, String> value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientStringMap(String key, Map<String, String> value);

  Map<String, Integer> getIntegerMap(String key);

  void putIntegerMap(String key, Map<String, Integer> value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientIntegerMap(String key, Map<String, Integer> value);

  byte[] getBytes(String key);

  void putBytes(String key, byte[] value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientBytes(String key, byte[] value);

  int getInt(String key);

  void putInt(String key, int value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientInt(String key, int value);

  int[] getIntArray(String key);

  void putIntArray(String key, int[] value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientIntArray(String key, int[] value);

  long getLong(String key);

  void putLong(String key, long value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientLong(String key, long value);

  long[] getLongArray(String key);

  void putLongArray(String key, long[] value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientLongArray(String key, long[] value);

  float getFloat(String key);

  void putFloat(String key, float value);

  /**
   * Float arrays can be put but have no getter in this interface, and floats have no transient
   * variant.
   */
  void putFloatArray(String key, float[] value);

  double getDouble(String key);

  void putDouble(String key, double value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientDouble(String key, double value);

  boolean getBoolean(String key);

  void putBoolean(String key, boolean value);

  /**
   * Some implementations may not support transient storage
   */
  void putTransientBoolean(String key, boolean value);

  /**
   * Some implementations may not support this type. Some implementations may not store objects
   * of this type persistently.
   */
  void putObject(String key, Object value);

  /**
   * Removes the entry with the given key.
   *
   * @see #clear()
   */
  void remove(String key);

  boolean contains(String key);

  /**
   * Returns a view whose keys are scoped under the given namespace; see NamespacedDataStore for
   * the key format.
   */
  DataStore namespace(String key);

  /**
   * Remove all values in this data store.
   *
   * @see #remove(String)
   */
  void clear();

  /**
   * Return whether the value associated with the given key is writable. Some implementations, such
   * as aggregating datastores, may store values with certain keys in particular hierarchy levels.
   *
   * @return {@code true} for regular {@link DataStore}s, but {@code false} for data stores that do
   * not allow storing (values for) certain keys.
   */
  default boolean isWritable(String key) {
    // Stores that keep every key writable need not override this. LayeredDataStore returns false
    // for keys held by its override store.
    return true;
  }
}
