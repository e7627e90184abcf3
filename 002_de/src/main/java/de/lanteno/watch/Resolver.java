package de.lanteno.watch;

import de.lanteno.storage.StorageObject;

import java.util.List;

/**
 * Turns a StorageObject into an object of a requested type.
 */
public interface Resolver {
	List<Class<?>> listTypes();
	<T> T resolve(StorageObject file, Class<T> type);
}
