/*
 * Keeps each value as a JSON string made by one lenient, pretty-printing Gson instance, in a
 * persistent map and a separate transient map, and decodes it again on every typed get. Persistent
 * puts that change a value, every remove and a non-empty clear each rewrite the whole persistent
 * map to the IoSource through save. Transient puts only touch memory and are never written. load
 * or loadState replaces the persistent map from the file, and with no IoSource both save and load
 * return without doing anything, so the store then lives in memory only. Gets check the persistent
 * map before the transient one.
 */
package de.lanteno.datastore;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.lanteno.base.Checks;
import de.lanteno.content.IoSource;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.logging.LogFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class FileDataStore implements DataStore {
  /**
   * Encoding used both for writing and for reading the file, so the two always agree.
   */
  private static final String CHARSET = "UTF-8";
  /**
   * Target of save and source of load; it stays null with the no-argument constructor, which turns
   * both into no-ops.
   */
  private IoSource file;
  /**
   * Persistent entries, key to JSON text; only these are saved, loaded, listed by getAll and seen
   * by contains. ConcurrentHashMap rejects null keys and null values.
   */
  private Map<String, String> data = new ConcurrentHashMap<>();
  /**
   * Transient entries in the same JSON form; they are never written to the file and are not
   * touched by load, clear or remove.
   */
  private Map<String, String> transientData = new ConcurrentHashMap<>();
  private Logger logger = LoggerFactory.getLogger(FileDataStore.class.getName());
  /**
   * Lenient parsing lets load accept loosely formed JSON; pretty printing only affects the layout
   * of the file.
   */
  private Gson gson = new GsonBuilder().setLenient().setPrettyPrinting().create();

  public FileDataStore(IoSource file) {
    this.file = file;
  }

  public FileDataStore() {
  }

  public synchronized void save() throws IOException {
    if (file == null) {
      return;
    }
    Writer out = null;
    try {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      // The OVERWRITE and ATOMIC options are handed to the IoSource, which decides how the old
      // file is replaced.
      out = new OutputStreamWriter(
          new BufferedOutputStream(file.openOutputStream(WriteOption.OVERWRITE, WriteOption.ATOMIC)), CHARSET);
      // Copying into a TreeMap writes keys in sorted order, e.g. keys "b" and "a" come out as "a"
      // then "b", so equal contents always give the same file text.
      final String json = gson.toJson(new TreeMap<>(data));
      out.write(json);
      // Closed here so that flush errors surface as IOException; the finally block only matters
      // when something failed before this point.
      out.close();
      logger.debug(MarkerFactory.getMarker("performance"), "wrote data store state to file {}",
          stopwatch);
      if (logger.isDebugEnabled()) {
        logger.debug("state to JSON: " + json);
      }
    }
    finally {
      StreamCopier.closeQuietly(out);
    }
  }

  /**
   * Save state but log {@code IOException}s instead of throwing them.
   */
  private void saveQuietly() {
    try {
      // Used by the puts, remove and clear, whose DataStore signatures cannot throw IOException,
      // so a failed write leaves memory changed and produces only a log entry.
      save();
    } catch (IOException ex) {
      logger.error("error storing state: " + ex.getMessage(), ex);
    }
  }

  /**
   * Loads state from file. If the file cannot be accessed or the content cannot
   * be parsed, an exception is thrown.
   */
  public synchronized DataStore load() throws IOException {
    return loadState(false);
  }

  /**
   * Restore state from file. If {@code silent} is set, syntax errors in the stored content are
   * logged and leave the data store empty.
   */
  public synchronized DataStore loadState(boolean silent) throws IOException {
    if (file == null) {
      return this;
    }
    InputStreamReader in = null;
    try {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      in = new InputStreamReader(new BufferedInputStream(file.openInputStream()), CHARSET);
      // Cleared before parsing, so a syntax error, whether silent or not, leaves the persistent
      // map empty; transient entries are kept.
      data.clear();
      // The subclass token carries the full Map<String, String> type, which a plain Map.class
      // would lose to erasure.
      final StateMapTypeToken typeToken = new StateMapTypeToken(this);
      //noinspection unchecked
      data.putAll((Map<String, String>) gson.fromJson(in, typeToken.getType()));
      logger.debug(MarkerFactory.getMarker("performance"), "read data store state from file {}",
          stopwatch);
    } catch (JsonSyntaxException ex) {
      // silent only affects JsonSyntaxException; any other exception from opening or reading
      // propagates.
      if (silent) {
        logger.warn("Ignoring error loading data store at {}", LogFormatter.describe(file), ex);
        return this;
      }
      else {
        throw ex;
      }
    }
    finally {
      StreamCopier.closeQuietly(in);
    }
    return this;
  }

  @Override
  public boolean getBoolean(String key) {
    // A key found in neither map gives false; likewise the other primitive getters give 0, and the
    // array, map and String getters give null.
    final String json = getRawJson(key);
    return json == null ? false : gson.fromJson(json, Boolean.TYPE);
  }

  @Override
  public double getDouble(String key) {
    final String json = getRawJson(key);
    return json == null ? 0 : gson.fromJson(json, Double.TYPE);
  }

  @Override
  public float getFloat(String key) {
    final String json = getRawJson(key);
    return json == null ? 0 : gson.fromJson(json, Float.TYPE);
  }

  @Override
  public int getInt(String key) {
    final String json = getRawJson(key);
    return json == null ? 0 : gson.fromJson(json, Integer.TYPE);
  }

  @Override
  public byte[] getBytes(String key) {
    final String json = getRawJson(key);
    return json != null ? gson.fromJson(json, byte[].class) : null;
  }

  @Override
  public int[] getIntArray(String key) {
    final String json = getRawJson(key);
    return json != null ? gson.fromJson(json, int[].class) : null;
  }

  @Override
  public long getLong(String key) {
    final String json = getRawJson(key);
    return json == null ? 0 : gson.fromJson(json, Long.TYPE);
  }

  @Override
  public long[] getLongArray(String key) {
    final String json = getRawJson(key);
    return json != null ? gson.fromJson(json, long[].class) : null;
  }

  @Override
  public String getString(String key) {
    final String json = getRawJson(key);
    // A value stored from a null String is held as the JSON text null, which Gson decodes back to
    // null here.
    return json == null ? null : gson.fromJson(json, String.class);
  }

  @Override
  public String[] getStringArray(String key) {
    final String json = getRawJson(key);
    return json != null ? gson.fromJson(json, String[].class) : null;
  }

  @Override
  public void putBoolean(String key, boolean value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putFloat(String key, float value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putBytes(String key, byte[] value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putIntArray(String key, int[] value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putLong(String key, long value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putLongArray(String key, long[] value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putString(String key, String value) {
    putPersistentJson(key, value);
  }

  /**
   * Shared by every persistent put: it encodes the value, stores it and saves only when the JSON
   * differs, e.g. putInt("n", 3) twice writes the file once.
   */
  private void putPersistentJson(String key, Object value) {
    Preconditions.checkNotNull(key, "null key not allowed");
    final String json = gson.toJson(value);
    logger.debug("put " + key + "->" + json);
    // getRawJson also looks at transient data, so a transient entry with identical JSON makes this
    // put leave the persistent map and file unchanged.
    final String oldValue = getRawJson(key);
    if (!Objects.equal(oldValue, json)) {
      data.put(key, json);
      saveQuietly();
    }
  }

  /**
   * Stores JSON text as given, with no encoding, comparison or save; it reaches the file only with
   * the next save.
   */
  public void putRawJson(String key, String json) {
    data.put(key, json);
  }

  private void putTransientJson(String key, Object value) {
    Preconditions.checkNotNull(key, "null key not allowed");
    transientData.put(key, gson.toJson(value));
  }

  @Override
  public void putStringArray(String key, String[] value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putTransientString(String key, String value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientStringArray(String key, String[] value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientBytes(String key, byte[] value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientInt(String key, int value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientIntArray(String key, int[] value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientLong(String key, long value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientLongArray(String key, long[] value) {
    putTransientJson(key, value);
  }

  @Override
  public void putFloatArray(String key, float[] value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putTransientDouble(String key, double value) {
    putTransientJson(key, value);
  }

  @Override
  public void putTransientBoolean(String key, boolean value) {
    putTransientJson(key, value);
  }

  @Override
  public void putObject(String key, Object value) {
    putPersistentJson(key, value);
  }

  @Override
  public DataStore namespace(String key) {
    Checks.checkNotEmpty(key, "empty namespace not allowed");
    return new NamespacedDataStore(this, key);
  }

  private String getRawJson(String key) {
    Preconditions.checkNotNull(key, "null key not allowed");
    // Persistent entries shadow transient ones with the same key; null means neither map holds the
    // key.
    if (data.containsKey(key)) {
      return data.get(key);
    }
    else {
      return transientData.get(key);
    }
  }

  @Override
  public Map<String, Object> getAll() {
    final Map<String, Object> result = new LinkedHashMap<>();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      // Parsing to Object.class yields Gson's generic forms, so numbers come back as Double (3
      // becomes 3.0) and JSON objects as maps; transient entries are left out.
      result.put(entry.getKey(), gson.fromJson(entry.getValue(), Object.class));
    }
    return result;
  }

  @Override
  public void clear() {
    // Skipping the save when nothing is persistent avoids rewriting an unchanged file; transient
    // entries survive either way.
    if (data.isEmpty()) {
      return;
    }
    data.clear();
    saveQuietly();
  }

  @Override
  public boolean contains(String key) {
    return data.containsKey(key);
  }

  @Override
  public void remove(String key) {
    Preconditions.checkNotNull(key);
    // Saves even when the key was absent; a key held only in transient data stays in place.
    data.remove(key);
    saveQuietly();
  }

  @Override
  public Map<String, String> getStringMap(String key) {
    final String json = getRawJson(key);
    final StringMapTypeToken typeToken = new StringMapTypeToken(this);
    //noinspection unchecked
    return json != null ? (Map<String, String>) gson.fromJson(json, typeToken.getType()) : null;
  }

  @Override
  public void putStringMap(String key, Map<String, String> value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putTransientStringMap(String key, Map<String, String> value) {
    putTransientJson(key, value);
  }

  @Override
  public Map<String, Integer> getIntegerMap(String key) {
    final String json = getRawJson(key);
    // The Integer type argument makes Gson produce Integer values here rather than the Double it
    // uses for untyped numbers.
    final IntegerMapTypeToken typeToken = new IntegerMapTypeToken(this);
    //noinspection unchecked
    return json != null ? (Map<String, Integer>) gson.fromJson(json, typeToken.getType()) : null;
  }

  @Override
  public void putIntegerMap(String key, Map<String, Integer> value) {
    putPersistentJson(key, value);
  }

  @Override
  public void putTransientIntegerMap(String key, Map<String, Integer> value) {
    putTransientJson(key, value);
  }
}
