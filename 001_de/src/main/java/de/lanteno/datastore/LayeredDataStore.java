/*
 * Presents three stores as one: reads look in the override store, then the standard store, then
 * the default store, and use the first that contains the key. Every put, remove and clear reaches
 * only the standard store, and the typed persistent puts go through putObject, which refuses any
 * key the override store holds. getAll merges the layers in reverse, so override values replace
 * standard ones, which replace defaults. The override and default stores are optional; the
 * standard store is required.
 */
package de.lanteno.datastore;

import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class LayeredDataStore implements DataStore {
  /**
   * Source for both setting and retrieving keys.
   */
  private DataStore standardStore;
  /**
   * Source for retrieval of overriding values; keys contained here are not writable.
   * This field can be {@code null}.
   */
  private DataStore overrideStore;
  /**
   * Source for retrieval of initial default values.
   * This field can be {@code null}.
   */
  private DataStore defaultStore;

  /**
   *
   * @param standardStore source for both setting and retrieving keys.
   * @param overrideStore  source for retrieval of overriding values
   * @param defaultStore source for retrieval of initial default values
   */
  public LayeredDataStore(DataStore standardStore, DataStore overrideStore, DataStore defaultStore) {
    // Only the standard store is checked; a null override or default store simply removes that
    // layer.
    Preconditions.checkNotNull(standardStore, "standard data store must not be null");
    this.standardStore = standardStore;
    this.overrideStore = overrideStore;
    this.defaultStore = defaultStore;
  }


  @Override
  public Map<String, Object> getAll() {
    // Insertion goes default, standard, override, so a key held in several layers ends with the
    // highest-priority value, e.g. default x=1 and override x=2 give x=2.
    Map<String, Object> result = new LinkedHashMap<>();
    if (defaultStore != null) {
      result.putAll(defaultStore.getAll());
    }
    result.putAll(standardStore.getAll());
    if (overrideStore != null) {
      result.putAll(overrideStore.getAll());
    }
    return result;
  }

  /**
   * Example: override holds x=5 and standard x=3, so getInt("x") returns 5. When no layer has the
   * key, the getter still runs on the standard store, so the absent value (e.g. 0 from getInt)
   * comes from it.
   */
  private <T> T resolve(String key, BiFunction<DataStore, String, T> getter) {
    return overrideStore != null && overrideStore.contains(key) ? getter.apply(overrideStore, key) :
        standardStore.contains(key) ? getter.apply(standardStore, key) :
            defaultStore != null && defaultStore.contains(key) ? getter.apply(defaultStore, key) :
                getter.apply(standardStore, key); // default return value
  }

  @Override
  public String getString(String key) {
    return resolve(key, DataStore::getString);
  }

  @Override
  public void putString(String key, String value) {
    // Routed through putObject so the writability check applies to each typed persistent put.
    putObject(key, value);
  }

  @Override
  public void putTransientString(String key, String value) {
    // Transient puts skip the writability check and go straight to the standard store; for a key
    // the override store holds, reads still return the override value.
    standardStore.putTransientString(key, value);
  }

  @Override
  public String[] getStringArray(String key) {
    return resolve(key, DataStore::getStringArray);
  }

  @Override
  public void putStringArray(String key, String[] value) {
    putObject(key, value);
  }

  @Override
  public void putTransientStringArray(String key, String[] value) {
    standardStore.putTransientStringArray(key, value);
  }

  @Override
  public Map<String, String> getStringMap(String key) {
    return resolve(key, DataStore::getStringMap);
  }

  @Override
  public void putStringMap(String key, Map<String, String> value) {
    putObject(key, value);
  }

  @Override
  public void putTransientStringMap(String key, Map<String, String> value) {
    standardStore.putTransientStringMap(key, value);
  }

  @Override
  public Map<String, Integer> getIntegerMap(String key) {
    return resolve(key, DataStore::getIntegerMap);
  }

  @Override
  public void putIntegerMap(String key, Map<String, Integer> value) {
    putObject(key, value);
  }

  @Override
  public void putTransientIntegerMap(String key, Map<String, Integer> value) {
    standardStore.putTransientIntegerMap(key, value);
  }

  @Override
  public byte[] getBytes(String key) {
    return resolve(key, DataStore::getBytes);
  }

  @Override
  public void putBytes(String key, byte[] value) {
    putObject(key, value);
  }

  @Override
  public void putTransientBytes(String key, byte[] value) {
    standardStore.putTransientBytes(key, value);
  }

  @Override
  public int getInt(String key) {
    return resolve(key, DataStore::getInt);
  }

  @Override
  public void putInt(String key, int value) {
    putObject(key, value);
  }

  @Override
  public void putTransientInt(String key, int value) {
    standardStore.putTransientInt(key, value);
  }

  @Override
  public int[] getIntArray(String key) {
    return resolve(key, DataStore::getIntArray);
  }

  @Override
  public void putIntArray(String key, int[] value) {
    putObject(key, value);
  }

  @Override
  public void putTransientIntArray(String key, int[] value) {
    standardStore.putTransientIntArray(key, value);
  }

  @Override
  public long getLong(String key) {
    return resolve(key, DataStore::getLong);
  }

  @Override
  public void putLong(String key, long value) {
    putObject(key, value);
  }

  @Override
  public void putTransientLong(String key, long value) {
    standardStore.putTransientLong(key, value);
  }

  @Override
  public long[] getLongArray(String key) {
    return resolve(key, DataStore::getLongArray);
  }

  @Override
  public void putLongArray(String key, long[] value) {
    putObject(key, value);
  }

  @Override
  public void putTransientLongArray(String key, long[] value) {
    standardStore.putTransientLongArray(key, value);
  }

  @Override
  public float getFloat(String key) {
    return resolve(key, DataStore::getFloat);
  }

  @Override
  public void putFloat(String key, float value) {
    putObject(key, value);
  }

  @Override
  public void putFloatArray(String key, float[] value) {
    standardStore.putFloatArray(key, value);
  }

  @Override
  public double getDouble(String key) {
    return resolve(key, DataStore::getDouble);
  }

  @Override
  public void putDouble(String key, double value) {
    putObject(key, value);
  }

  @Override
  public void putTransientDouble(String key, double value) {
    standardStore.putTransientDouble(key, value);
  }

  @Override
  public boolean getBoolean(String key) {
    return resolve(key, DataStore::getBoolean);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    putObject(key, value);
  }

  @Override
  public void putTransientBoolean(String key, boolean value) {
    standardStore.putTransientBoolean(key, value);
  }

  @Override
  public void putObject(String key, Object value) {
    Preconditions.checkArgument(isWritable(key), "Key %s is not writable", key);
    // Stored in the standard store, where reads see it unless the override store holds the key.
    standardStore.putObject(key, value);
  }

  @Override
  public void remove(String key) {
    // Only the standard layer loses the key, so a default value for it becomes visible again and
    // contains may still return true.
    standardStore.remove(key);
  }

  @Override
  public boolean contains(String key) {
    // True if any layer holds the key, matching what resolve can find.
    return defaultStore != null && defaultStore.contains(key) || standardStore.contains(key) ||
        overrideStore != null && overrideStore.contains(key);
  }

  @Override
  public DataStore namespace(String key) {
    // Wrapping this layered store, rather than one layer, keeps the layered lookup and the write
    // check for prefixed keys.
    return new NamespacedDataStore(this, key);
  }

  @Override
  public void clear() {
    // Override and default values remain after clear, so getAll still returns their entries.
    standardStore.clear();
  }

  @Override
  public boolean isWritable(String key) {
    // Without an override store every key is writable.
    return overrideStore == null || !overrideStore.contains(key);
  }
}
