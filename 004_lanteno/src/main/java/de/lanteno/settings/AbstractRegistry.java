/*
 * Keyed, insertion-ordered store of callback registries, filled by subclasses through register and
 * read by key or as a list.
 */
package de.lanteno.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract {@link Registry} implementation.
 */
public abstract class AbstractRegistry implements Registry {

	private Map<String, CallbackRegistry<?>> entries = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> CallbackRegistry<T> getEntry(String key) {

		// Unchecked cast: a wrong type argument surfaces only where the value is used.
		CallbackRegistry<T> entry = (CallbackRegistry<T>) entries.get(key);

		if (entry == null) {
			throw new EntryNotFoundException(key);
		}

		return entry;
	}

	public <T> T getValue(String key) {

		return this.<T>getEntry(key).getValue();

	}

	@Override
	public List<CallbackRegistry> listEntries() {
		return new ArrayList<>(entries.values());
	}

	protected void register(final CallbackRegistry<?> entry) {
		// A repeated key replaces the old entry but keeps its listing position.
		entries.put(entry.getKey(), entry);
	}

}
