package de.lanteno.datastore;

import com.google.common.base.Preconditions;

import de.lanteno.base.EmptyChecks;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory store with no file behind it. Persistent puts go to "persistent" and transient puts
 * go to "transients".
 */
public class MemoryStore implements DataStore {

	private final Map<String, Object> transients = new HashMap<>();
	private final Map<String, Object> persistent = new HashMap<>();

	public MemoryStore() {
	}

	/**
	 * The given entries are copied into "persistent", so they behave like persistent puts: visible
	 * to getAll and contains, and removable. Later changes to the passed map do not reach the
	 * store.
	 */
	public MemoryStore(Map<String, Object> entries) {
		this.persistent.putAll(entries);
	}

	/**
	 * Writes to "persistent". A null value is kept as an entry and still hides a transient value
	 * under the same key, because lookup checks containsKey.
	 */
	private void putPersistent(final String identifier, final Object data) {
		Preconditions.checkNotNull(identifier, "null key not allowed");
		persistent.put(identifier, data);
	}

	// entries in "persistent" take precedence over transient entries in "transients"
	private Object lookup(String key) {
		Preconditions.checkNotNull(key, "null key not allowed");
		if (persistent.containsKey(key)) {
			return persistent.get(key);
		}
		return transients.get(key);
	}

	/**
	 * Writes to "transients", the transient map, which getAll, contains, remove and clear never
	 * touch.
	 */
	private void putTransient(final String identifier, final Object data) {
		Preconditions.checkNotNull(identifier, "null key not allowed");
		transients.put(identifier, data);
	}

	/**
	 * Returns the live "persistent" map, not a copy. Transient entries are missing from it, and
	 * changes made by the caller change the store.
	 */
	@Override
	public Map<String, Object> getAll() {
		return persistent;
	}

	/**
	 * Unboxing throws NullPointerException when the key is absent or maps to null. A stored value
	 * of another type throws ClassCastException. The other primitive getters behave the same way.
	 */
	@Override
	public boolean getBoolean(String identifier) {
		return (Boolean) lookup(identifier);
	}

	@Override
	public double getDouble(String identifier) {
		return (Double) lookup(identifier);
	}

	@Override
	public float getFloat(String identifier) {
		return (Float) lookup(identifier);
	}

	@Override
	public int getInt(String identifier) {
		return (Integer) lookup(identifier);
	}

	@Override
	public byte[] getBytes(String identifier) {
		return (byte[]) lookup(identifier);
	}

	@Override
	public int[] getIntArray(String identifier) {
		return (int[]) lookup(identifier);
	}

	@Override
	public long getLong(String identifier) {
		return (Long) lookup(identifier);
	}

	@Override
	public long[] getLongArray(String identifier) {
		return (long[]) lookup(identifier);
	}

	@Override
	public String getString(String identifier) {
		return (String) lookup(identifier);
	}

	@Override
	public String[] getStringArray(String identifier) {
		return (String[]) lookup(identifier);
	}

	@Override
	public void putStringArray(String identifier, String[] data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientStringArray(String identifier, String[] data) {
		putTransient(identifier, data);
	}

	/**
	 * Unchecked cast. Element types are not checked here, so a mismatch only fails when an entry
	 * is used.
	 */
	@Override
	public Map<String, String> getStringMap(String identifier) {
		return (Map<String, String>) lookup(identifier);
	}

	@Override
	public void putStringMap(String identifier, Map<String, String> map) {
		putPersistent(identifier, map);
	}

	@Override
	public void putTransientStringMap(String identifier, Map<String, String> map) {
		putTransient(identifier, map);
	}

	@Override
	public Map<String, Integer> getIntegerMap(String identifier) {
		return (Map<String, Integer>) lookup(identifier);
	}

	@Override
	public void putIntegerMap(String identifier, Map<String, Integer> map) {
		putPersistent(identifier, map);
	}

	@Override
	public void putTransientIntegerMap(String identifier, Map<String, Integer> map) {
		putTransient(identifier, map);
	}

	@Override
	public void putBoolean(String identifier, boolean data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putDouble(String identifier, double data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientDouble(String identifier, double data) {
		putTransient(identifier, data);
	}

	@Override
	public void putFloat(String identifier, float data) {
		putPersistent(identifier, data);
	}

	/**
	 * Float arrays go into the transient map, like the putTransient methods.
	 */
	@Override
	public void putFloatArray(String identifier, float[] data) {
		putTransient(identifier, data);
	}

	@Override
	public void putBytes(String identifier, byte[] data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientBytes(String identifier, byte[] data) {
		putTransient(identifier, data);
	}

	@Override
	public void putInt(String identifier, int data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientInt(String identifier, int data) {
		putTransient(identifier, data);
	}

	@Override
	public void putIntArray(String identifier, int[] data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientIntArray(String identifier, int[] data) {
		putTransient(identifier, data);
	}

	@Override
	public void putLong(String identifier, long data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientLong(String identifier, long data) {
		putTransient(identifier, data);
	}

	@Override
	public void putLongArray(String identifier, long[] data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientLongArray(String identifier, long[] data) {
		putTransient(identifier, data);
	}

	@Override
	public void putString(String identifier, String data) {
		putPersistent(identifier, data);
	}

	@Override
	public void putTransientString(String identifier, String data) {
		putTransient(identifier, data);
	}

	@Override
	public void putTransientBoolean(String identifier, boolean data) {
		putTransient(identifier, data);
	}

	@Override
	public void putObject(String identifier, Object data) {
		putPersistent(identifier, data);
	}

	/**
	 * Only persistent entries are removed. A transient value under this key stays readable through
	 * the getters.
	 */
	@Override
	public void remove(String identifier) {
		persistent.remove(identifier);
	}

	/**
	 * Transient entries are not counted, so this can be false while a getter still returns a
	 * value.
	 */
	@Override
	public boolean contains(String identifier) {
		return persistent.containsKey(identifier);
	}

	@Override
	public DataStore namespace(String namespace) {
		// An empty namespace is rejected before this store is wrapped.
		EmptyChecks.requireNonEmptyWithMessage(namespace, "empty namespace not allowed");
		return new NamespacedDataStore(this, namespace);
	}

	/**
	 * Transient entries survive clear.
	 */
	@Override
	public void clear() {
		persistent.clear();
	}
}
