/*
 * Variable whose value is the last segment of the file's path, from File.getName, passed through
 * IndexStore.getBasename; the holder argument is not used.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.core.util.IndexStore;

import java.io.File;
import java.util.Set;

class BasenameVariable extends FileVariable {

	BasenameVariable(String key, String title, String desc, Set<ItemKind> supportedMediaTypes) {
		super(key, title, desc, supportedMediaTypes);
	}

	@Override
	protected Object getFileValue(final File file, final VideoStreamHolder itemHolder) {
		return IndexStore.getBasename(file.getName());
	}
}
