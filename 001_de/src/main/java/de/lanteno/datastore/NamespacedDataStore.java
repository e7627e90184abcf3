/*
 * Maps a flat key space onto one part of another DataStore by prepending the namespace and a dot
 * to every key before delegating, e.g. namespace "ui" turns key "width" into "ui.width". Typed
 * gets and puts, contains and remove simply forward, so storage, persistence and absent values are
 * those of the delegate. getAll and clear instead scan the delegate's full getAll and act only on
 * keys that start with the prefix. Nested namespaces stack their prefixes from the outside in.
 */
package de.lanteno.datastore;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.base.LineSeparators;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamespacedDataStore implements DataStore {
  private final String namespace;
  private final String prefix;
  /**
   * Receives each call with the prefixed key; it may itself be another NamespacedDataStore.
   */
  private final DataStore delegate;
  private Logger logger = LoggerFactory.getLogger(NamespacedDataStore.class.getName());

  public NamespacedDataStore(DataStore delegate, String namespace) {
    Preconditions.checkNotNull(delegate);
    // An empty namespace would leave a prefix of just ".", so it is rejected.
    Checks.checkNotEmpty(namespace, "empty namespace not allowed");
    logger.debug("instantiating data store wrapper with namespace " + namespace);
    this.delegate = delegate;
    this.namespace = namespace;
    // Built once, so each forwarded key is prefix + key; with namespace "ui" a null key becomes
    // "ui.null" through string concatenation.
    this.prefix = namespace + ".";
  }

  @Override
  public boolean getBoolean(String key) {
    return delegate.getBoolean(prefix + key);
  }

  @Override
  public double getDouble(String key) {
    return delegate.getDouble(prefix + key);
  }

  @Override
  public float getFloat(String key) {
    return delegate.getFloat(prefix + key);
  }

  @Override
  public byte[] getBytes(String key) {
    return delegate.getBytes(prefix + key);
  }

  @Override
  public int getInt(String key) {
    return delegate.getInt(prefix + key);
  }

  @Override
  public int[] getIntArray(String key) {
    return delegate.getIntArray(prefix + key);
  }

  @Override
  public long getLong(String key) {
    return delegate.getLong(prefix + key);
  }

  @Override
  public long[] getLongArray(String key) {
    return delegate.getLongArray(prefix + key);
  }

  @Override
  public DataStore namespace(String key) {
    // Nesting example: namespace("a").namespace("b") sends key "k" to this store as "b.k" and on
    // to the delegate as "a.b.k".
    return new NamespacedDataStore(this, key);
  }

  @Override
  public String getString(String key) {
    return delegate.getString(prefix + key);
  }

  @Override
  public String[] getStringArray(String key) {
    return delegate.getStringArray(prefix + key);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    delegate.putBoolean(prefix + key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    delegate.putDouble(prefix + key, value);
  }

  @Override
  public void putFloat(String key, float value) {
    delegate.putFloat(prefix + key, value);
  }

  @Override
  public void putBytes(String key, byte[] value) {
    delegate.putBytes(prefix + key, value);
  }

  @Override
  public void putInt(String key, int value) {
    delegate.putInt(prefix + key, value);
  }

  @Override
  public void putIntArray(String key, int[] value) {
    delegate.putIntArray(prefix + key, value);
  }

  @Override
  public void putLong(String key, long value) {
    delegate.putLong(prefix + key, value);
  }

  @Override
  public void putLongArray(String key, long[] value) {
    delegate.putLongArray(prefix + key, value);
  }

  @Override
  public void putString(String key, String value) {
    delegate.putString(prefix + key, value);
  }

  @Override
  public void putStringArray(String key, String[] value) {
    delegate.putStringArray(prefix + key, value);
  }

  @Override
  public void putTransientString(String key, String value) {
    delegate.putTransientString(prefix + key, value);
  }

  @Override
  public void putTransientStringArray(String key, String[] value) {
    delegate.putTransientStringArray(prefix + key, value);
  }

  @Override
  public void putTransientBytes(String key, byte[] value) {
    delegate.putTransientBytes(prefix + key, value);
  }

  @Override
  public void putTransientInt(String key, int value) {
    delegate.putTransientInt(prefix + key, value);
  }

  @Override
  public void putTransientIntArray(String key, int[] value) {
    delegate.putTransientIntArray(prefix + key, value);
  }

  @Override
  public void putTransientLong(String key, long value) {
    delegate.putTransientLong(prefix + key, value);
  }

  @Override
  public void putTransientLongArray(String key, long[] value) {
    delegate.putTransientLongArray(prefix + key, value);
  }

  @Override
  public void putFloatArray(String key, float[] value) {
    delegate.putFloatArray(prefix + key, value);
  }

  @Override
  public void putTransientDouble(String key, double value) {
    delegate.putTransientDouble(prefix + key, value);
  }

  @Override
  public void putTransientBoolean(String key, boolean value) {
    delegate.putTransientBoolean(prefix + key, value);
  }

  @Override
  public void putObject(String key, Object value) {
    delegate.putObject(prefix + key, value);
  }

  @Override
  public Map<String, Object> getAll() {
    final Map<String, Object> all = delegate.getAll();
    final Map<String, Object> nsAll = new LinkedHashMap<>();
    // Iterates a copy of the delegate's keys, keeping their original order.
    for (String key : new LinkedHashSet<>(all.keySet())) {
      // The prefix match means namespace "ui" includes "ui.width" and "ui.x.y" (returned as "x.y")
      // but not "uix".
      if (key.startsWith(prefix)) {
        // The prefix is removed through LineSeparators.removePrefix, so returned keys match what
        // callers pass to this store.
        nsAll.put(LineSeparators.removePrefix(key, prefix), all.get(key));
      }
    }
    return nsAll;
  }

  @Override
  public void clear() {
    // Keys are copied first because each delegate.remove changes the delegate during the loop.
    // Only keys listed by the delegate's getAll are removed, so transient FileDataStore entries
    // stay, and each key is a separate remove call, which for FileDataStore means one save per
    // key.
    for (String key : new HashSet<>(delegate.getAll().keySet())) {
      if (key.startsWith(prefix)) {
        delegate.remove(key);
      }
    }
  }

  @Override
  public boolean contains(String key) {
    return delegate.contains(prefix + key);
  }

  @Override
  public void remove(String key) {
    // Checked here because concatenation would otherwise turn a null key into "ui.null" and remove
    // that entry instead of failing.
    Preconditions.checkNotNull(key);
    delegate.remove(prefix + key);
  }

  @Override
  public Map<String, String> getStringMap(String key) {
    return delegate.getStringMap(prefix + key);
  }

  @Override
  public void putStringMap(String key, Map<String, String> value) {
    delegate.putStringMap(prefix + key, value);
  }

  @Override
  public void putTransientStringMap(String key, Map<String, String> value) {
    delegate.putTransientStringMap(prefix + key, value);
  }

  @Override
  public Map<String, Integer> getIntegerMap(String key) {
    return delegate.getIntegerMap(prefix + key);
  }

  @Override
  public void putIntegerMap(String key, Map<String, Integer> value) {
    delegate.putIntegerMap(prefix + key, value);
  }

  @Override
  public void putTransientIntegerMap(String key, Map<String, Integer> value) {
    delegate.putTransientIntegerMap(prefix + key, value);
  }
}
