/*
 * Keeps string keys mapped to JSON-encoded values in memory and persists them to an IoSource as
 * one JSON object. Every typed getter goes through lookup, which prefers a persisted value over a
 * transient default, and then decodes the value with Gson. Every typed put encodes with Gson and,
 * if the encoding differs from what lookup currently returns, writes the whole persistent map back
 * at once. Defaults set through the putDefault methods live only in memory and are never saved.
 * load replaces the persistent map wholesale from the source.
 */
package de.lanteno.storage;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.gson.Gson;

import de.lanteno.base.Checks;
import de.lanteno.content.IoSource;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class JsonStore implements DataStore {
  private static final String ENCODING = "UTF-8";
  
  private IoSource storage;
  /**
   * Values are Gson JSON text: putInt("n", 3) stores the text 3, and putString("s", "a") stores
   * "a" with its quotes. load replaces this field with the map Gson returns.
   */
  private Map<String, String> data = new ConcurrentHashMap<>();
  // keys are not stored in data store so will never overwrite values
  // this can be used for default values.
  private Map<String, String> transientData = new ConcurrentHashMap<>();
  private Logger log = LoggerFactory.getLogger(JsonStore.class.getName());

  private Gson gson = new Gson();

  public JsonStore(IoSource storage) {
    this.storage = storage;
  }

  /**
   * Serializes only the persistent map, never the transient defaults. Because each value is
   * already JSON text, the file holds it as a JSON string, for example n mapped to "3". The writer
   * is closed explicitly before logging so that a failed flush throws; closeQuietly in the finally
   * block handles failures that happen earlier.
   */
  public synchronized void save() throws IOException {
    Writer writer = null;
    try {
      Stopwatch stopwatch = Stopwatch.createStarted();
      writer = new OutputStreamWriter(new BufferedOutputStream(storage.openOutputStream(
          WriteOption.OVERWRITE, WriteOption.ATOMIC)), ENCODING);
      String json = gson.toJson(data);
      writer.write(json);
      writer.close();
      log.debug(MarkerFactory.getMarker("performance"), "wrote data store state to file {}",
          stopwatch);
      if (log.isDebugEnabled()) {
        log.debug("state to JSON: " + json);
      }
    } finally {
      StreamCopier.closeQuietly(writer);
    }
  }

  /**
   * Called after every mutation. A failed save is logged and swallowed, so the in-memory change
   * remains even though it was not written.
   */
  private void saveQuietly() {
    try {
      save();
    } catch (IOException ex) {
      log.error("error storing state: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Swaps in the file's whole persistent map and leaves transient defaults untouched. It returns
   * this so calls can be chained.
   */
  public synchronized DataStore load() throws IOException {
    Reader reader = null;
    try {
      Stopwatch stopwatch = Stopwatch.createStarted();
      reader = new InputStreamReader(new BufferedInputStream(storage.openInputStream()), ENCODING);
      // JsonStoreMapType supplies the generic Map<String, String> type that Gson needs to decode
      // the object.
      data = gson.fromJson(reader, new JsonStoreMapType(this).getType());
      log.debug(MarkerFactory.getMarker("performance"), "read data store state from file {}",
          stopwatch);
    } finally {
      StreamCopier.closeQuietly(reader);
    }
    return this;
  }

  // -- DataStore

  @Override
  public boolean getBoolean(String key) {
    String json = lookup(key);
    if (json == null) {
      return false;
    }
    return gson.fromJson(json, Boolean.TYPE);
  }

  @Override
  public double getDouble(String key) {
    String json = lookup(key);
    if (json == null) {
      return 0;
    }
    return gson.fromJson(json, Double.TYPE);
  }

  @Override
  public float getFloat(String key) {
    String json = lookup(key);
    if (json == null) {
      return 0;
    }
    return gson.fromJson(json, Float.TYPE);
  }

  @Override
  public int getInt(String key) {
    String json = lookup(key);
    if (json == null) {
      return 0;
    }
    return gson.fromJson(json, Integer.TYPE);
  }

  @Override
  public int[] getIntArray(String key) {
    String json = lookup(key);
    return json != null ? gson.fromJson(json, int[].class) : null;
  }

  @Override
  public long getLong(String key) {
    String json = lookup(key);
    if (json == null) {
      return 0;
    }
    return gson.fromJson(json, Long.TYPE);
  }

  @Override
  public long[] getLongArray(String key) {
    String json = lookup(key);
    return json != null ? gson.fromJson(json, long[].class) : null;
  }

  @Override
  public String getString(String key) {
    String json = lookup(key);
    if (json == null) {
      return null;
    }
    return gson.fromJson(json, String.class);
  }

  @Override
  public String[] getStringArray(String key) {
    String json = lookup(key);
    return json != null ? gson.fromJson(json, String[].class) : null;
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, Boolean.valueOf(value));
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, Double.valueOf(value));
  }

  @Override
  public void putFloat(String key, float value) {
    put(key, Float.valueOf(value));
  }

  @Override
  public void putInt(String key, int value) {
    put(key, Integer.valueOf(value));
  }

  @Override
  public void putIntArray(String key, int[] values) {
    put(key, values);
  }

  @Override
  public void putLong(String key, long value) {
    put(key, Long.valueOf(value));
  }

  @Override
  public void putLongArray(String key, long[] values) {
    put(key, values);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }
  
  /**
   * Skips both the store and the save when the new encoding equals the effective current value.
   * This includes a matching transient default, so putting a value equal to its default does not
   * persist it.
   */
  private void put(String key, Object value) {
    Preconditions.checkNotNull(key, "null key not allowed");
    String json = gson.toJson(value);
    log.debug("put " + key + "->" + json);
    if (!Objects.equal(lookup(key), json)) {
      data.put(key, json);
      saveQuietly();
    }
  }

  /**
   * Overwrites any earlier default for the key without saving. A persisted entry for the same key
   * still wins in lookup.
   */
  private void putTransient(String key, Object value) {
    Preconditions.checkNotNull(key, "null key not allowed");
    transientData.put(key, gson.toJson(value));
  }
  
  @Override
  public void putStringArray(String key, String[] values) {
    put(key, values);
  }
  
  @Override
  public void putDefaultString(String key, String value) {
    putTransient(key, value);
  }
  
  @Override
  public void putDefaultStringArray(String key, String[] values) {
    putTransient(key, values);
  }

  @Override
  public void putDefaultInt(String key, int value) {
    putTransient(key, Integer.valueOf(value));
  }

  @Override
  public void putDefaultIntArray(String key, int[] values) {
    putTransient(key, values);
  }

  @Override
  public void putDefaultLong(String key, long value) {
    putTransient(key, Long.valueOf(value));
  }

  @Override
  public void putDefaultLongArray(String key, long[] values) {
    putTransient(key, values);
  }

  @Override
  public void putFloatArray(String key, float[] values) {
    put(key, values);
  }

  @Override
  public void putDefaultDouble(String key, double value) {
    putTransient(key, Double.valueOf(value));
  }

  @Override
  public void putDefaultBoolean(String key, boolean value) {
    putTransient(key, Boolean.valueOf(value));
  }


  @Override
  public DataStore namespace(String namespace) {
    // Rejects a null or empty namespace; the returned view wraps this store.
    Checks.checkNotNullOrEmpty(namespace, "empty namespace not allowed");
    return new NamespacedDataStore(this, namespace);
  }
  
  /**
   * Persisted entries shadow defaults. With tmpDir defaulted to /a and saved as /b, this returns
   * the JSON text for /b.
   */
  private String lookup(String key) {
    Preconditions.checkNotNull(key, "null key not allowed");
    if (data.containsKey(key)) {
      return data.get(key);
    }
    return transientData.get(key);
  }

  @Override
  public Map<String, Object> getAll() {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      map.put(entry.getKey(), gson.fromJson(entry.getValue(), Object.class));
    }
    return map;
  }

  @Override
  public void clear() {
    // Returns early on an empty map so that no save is triggered. Transient defaults survive a
    // clear.
    if (data.isEmpty()) {
      return;
    }
    data.clear();
    saveQuietly();
  }
  
  @Override
  public void remove(String key) {
    // Saves even when the key was absent. After removal, reads of the key fall back to any
    // transient default.
    Preconditions.checkNotNull(key);
    data.remove(key);
    saveQuietly();
  }

  @Override
  public Map<String, String> getStringMap(String key) {
    String json = lookup(key);
    // NamespaceMapType gives Gson the Map<String, String> target type.
    return json != null ? gson.<Map<String, String>>fromJson(json, new NamespaceMapType(this).getType()) : null;
  }

  @Override
  public void putStringMap(String key, Map<String, String> map) {
    put(key, map);
  }
  
  @Override
  public void putDefaultStringMap(String key, Map<String, String> map) {
    putTransient(key, map);
  }

}
