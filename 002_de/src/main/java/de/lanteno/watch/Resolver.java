package de.lanteno.watch;

import de.lanteno.content.FsNode;

import java.util.List;

/**
 * Turns a FsNode into an object of a requested type.
 */
public interface Resolver {
	List<Class<?>> listTypes();
	<T> T resolve(FsNode file, Class<T> type);
}
