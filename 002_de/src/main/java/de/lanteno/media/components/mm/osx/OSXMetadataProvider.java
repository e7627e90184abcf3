/*
 * Resolves a file-system node to macOS file metadata by converting it to a java.io.File and
 * wrapping that in OSXFileMetadata, the only type it offers.
 */
package de.lanteno.media.components.mm.osx;

import de.lanteno.content.IoSource;
import de.lanteno.storage.Metadata;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.file.FileUtils;
import de.lanteno.watch.Resolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OSXMetadataProvider implements Resolver {

	private static List<Class<?>> supportedTypes = new ArrayList<>();

	static {
		supportedTypes.add(Metadata.class);
	}

	@Override
	public List<Class<?>> listTypes() {
		// Builds a fresh fixed-size list on each call.
		return Arrays.asList(new Class<?>[] { Metadata.class });
	}

	/**
	 * Accepts only IoSource or RegularFile objects and only the Metadata type. Anything else
	 * throws IllegalArgumentException.
	 */
	@Override
	public <T> T resolve(FsNode object, Class<T> type) {

		File file = null;
		// IoSource is checked first, so a node that is both an IoSource and a RegularFile is
		// converted through the IoSource path.
		if (object instanceof IoSource) {
			file = FileUtils.toFile((IoSource) object);
		} else if (object instanceof RegularFile) {
			file = FileUtils.toFile((RegularFile) object);
		} else {
			throw new IllegalArgumentException("Unsupported type " + object + ". Dont no how to convert to java.io.File");
		}

		// Requires an exact class match, so both subtypes and supertypes of Metadata are refused.
		if (Metadata.class.equals(type)) {
			return type.cast(new OSXFileMetadata(file));
		} else {
			throw new IllegalArgumentException("unsupported metadata type: "
					+ type);
		}
	}
}
