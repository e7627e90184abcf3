/*
 * Provides a DataStore whose every call is delegated to a JsonFileDataStore. Persistent puts,
 * remove and clear call save right after changing the state. Transient puts, putRawString and
 * putFloatArray only change the state. Save errors are logged, not thrown, so callers cannot tell
 * a failed write from a good one. Only reload and setAutoSave hold this object's monitor.
 */
package de.lanteno.datastore;

import de.lanteno.content.ChannelSource;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentStore implements DataStore {

	private Logger log = LoggerFactory.getLogger(PersistentStore.class);
	private final JsonFileDataStore state;

	public PersistentStore() {
		state = new JsonFileDataStore();
	}

	/**
	 * AppStorage passes the data-store.json entry of its data volume here.
	 */
	public PersistentStore(ChannelSource channelSource) {
		state = new JsonFileDataStore(channelSource);
	}

	/**
	 * Package-private access to the backing store.
	 */
	JsonFileDataStore getState() {
		return state;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	synchronized public DataStore reload() {
		state.reload();
		return this;
	}

	/**
	 * The flag is handed straight to state.load; AppStorage calls this only when the store file
	 * exists and is non-empty.
	 */
	synchronized public DataStore setAutoSave(boolean autoSave) {
		state.load(autoSave);
		return this;
	}

	@Override
	public boolean getBoolean(final String identifier) {
		return state.getBoolean(identifier);
	}

	@Override
	public double getDouble(final String identifier) {
		return state.getDouble(identifier);
	}

	@Override
	public float getFloat(final String identifier) {
		return state.getFloat(identifier);
	}

	@Override
	public byte[] getBytes(final String identifier) {
		return state.getBytes(identifier);
	}

	@Override
	public int getInt(final String identifier) {
		return state.getInt(identifier);
	}

	@Override
	public int[] getIntArray(final String identifier) {
		return state.getIntArray(identifier);
	}

	@Override
	public long getLong(final String identifier) {
		return state.getLong(identifier);
	}

	@Override
	public long[] getLongArray(final String identifier) {
		return state.getLongArray(identifier);
	}

	/**
	 * Builds a new wrapper on each call, around this store and the namespace string as given.
	 */
	@Override
	public DataStore namespace(String namespace) {
		return new NamespacedDataStore(this, namespace);
	}

	@Override
	public String getString(final String identifier) {
		return state.getString(identifier);
	}

	@Override
	public String[] getStringArray(final String identifier) {
		return state.getStringArray(identifier);
	}

	@Override
	public void putBoolean(final String identifier, final boolean data) {
		putValue(identifier, data);
	}

	@Override
	public void putDouble(final String identifier, final double data) {
		putValue(identifier, data);
	}

	@Override
	public void putFloat(final String identifier, final float data) {
		putValue(identifier, data);
	}

	@Override
	public void putBytes(final String identifier, final byte[] data) {
		putValue(identifier, data);
	}

	@Override
	public void putInt(final String identifier, final int data) {
		putValue(identifier, data);
	}

	@Override
	public void putIntArray(final String identifier, final int[] data) {
		putValue(identifier, data);
	}

	@Override
	public void putLong(String identifier, long data) {
		putValue(identifier, data);
	}

	@Override
	public void putLongArray(final String identifier, final long[] data) {
		putValue(identifier, data);
	}

	@Override
	public void putString(final String identifier, final String data) {
		putValue(identifier, data);
	}

	/**
	 * No save follows, so the value reaches the file only with a later save.
	 */
	public void putRawString(final String identifier, final String data) {
		state.putRaw(identifier, data);
	}

	@Override
	public void putStringArray(final String identifier, final String[] data) {
		putValue(identifier, data);
	}

	/**
	 * Like every transient put below, this changes only the state and triggers no save.
	 */
	@Override
	public void putTransientString(String identifier, String data) {
		state.putTransientString(identifier, data);
	}

	@Override
	public void putTransientStringArray(String identifier, String[] data) {
		state.putTransientStringArray(identifier, data);
	}

	@Override
	public void putTransientBytes(String identifier, byte[] data) {
		state.putTransientBytes(identifier, data);
	}

	@Override
	public void putTransientInt(String identifier, int data) {
		state.putTransientInt(identifier, data);
	}

	@Override
	public void putTransientIntArray(String identifier, int[] data) {
		state.putTransientIntArray(identifier, data);
	}

	@Override
	public void putTransientLong(String identifier, long data) {
		state.putTransientLong(identifier, data);
	}

	@Override
	public void putTransientLongArray(String identifier, long[] data) {
		state.putTransientLongArray(identifier, data);
	}

	/**
	 * Despite lacking Transient in its name, this calls state directly and triggers no save,
	 * unlike the putValue-based puts.
	 */
	@Override
	public void putFloatArray(String identifier, float[] data) {
		state.putFloatArray(identifier, data);
	}

	@Override
	public void putTransientDouble(String identifier, double data) {
		state.putTransientDouble(identifier, data);
	}

	@Override
	public void putTransientBoolean(String identifier, boolean data) {
		state.putTransientBoolean(identifier, data);
	}

	@Override
	public void putObject(final String identifier, final Object data) {
		putValue(identifier, data);
	}

	@Override
	public Map<String, Object> readAll() {
		return state.readAll();
	}

	/**
	 * Saving right after clearing brings the file in line with the emptied state; a failed save is
	 * only logged.
	 */
	@Override
	public void clear() {
		state.clear();
		save();
	}

	@Override
	public boolean contains(String identifier) {
		return state.contains(identifier);
	}

	/**
	 * Same pattern as clear: change the state, then save.
	 */
	@Override
	public void remove(String identifier) {
		state.remove(identifier);
		save();
	}

	@Override
	public Map<String, String> getStringMap(String identifier) {
		return state.getStringMap(identifier);
	}

	@Override
	public void putStringMap(String identifier, Map<String, String> map) {
		putValue(identifier, map);
	}

	@Override
	public void putTransientStringMap(String identifier, Map<String, String> map) {
		state.putTransientStringMap(identifier, map);
	}

	@Override
	public Map<String, Integer> getIntegerMap(String identifier) {
		return state.getIntegerMap(identifier);
	}

	@Override
	public void putIntegerMap(String identifier, Map<String, Integer> map) {
		putValue(identifier, map);
	}

	@Override
	public void putTransientIntegerMap(String identifier, Map<String, Integer> map) {
		state.putTransientIntegerMap(identifier, map);
	}

	/**
	 * Every persistent put saves at once, so ten puts in a row cause ten save calls.
	 */
	private void putValue(final String identifier, final Object data) {
		state.putObject(identifier, data);
		save();
	}

	/**
	 * An IOException is logged with its stack trace and swallowed; the in-memory change stays, and
	 * the caller returns normally.
	 */
	private void save() {
		try {
			state.save();
		} catch (final IOException exception) {
			log.error("error storing state: " + exception.getMessage(), exception);
		}
	}
}
