/*
 * Resolver that builds FileMetadata for nodes backed by local files. It accepts either a
 * RegularFile living on a FileVolume or a FileContent. Any other node, or any requested type other
 * than Metadata, raises IllegalArgumentException.
 */
package de.lanteno.files;

import de.lanteno.storage.Metadata;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.content.Volume;
import de.lanteno.watch.Resolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileMetadataProvider implements Resolver {

	// ~ Static fields/initializers
	// ---------------------------------------------------------------------------------------------------------------------------

	private static List<Class<?>> supportedTypes = new ArrayList<>();

	static {
		supportedTypes.add(Metadata.class);
	}

	// ~ Methods:Contracted
	// ---------------------------------------------------------------------------------------------------------------------------

	@Override
	public <T> T resolve(FsNode target, Class<T> metadataType) {
		File file = null;

		if (target instanceof RegularFile) {
			final Volume volume = ((RegularFile) target).volume();
			if (volume instanceof FileVolume) {
				// The node's volume-relative path is appended to the volume's base path to get the
				// real file. A RegularFile on any other kind of volume leaves file null and is
				// rejected below.
				file = new File(((FileVolume) volume).basePath,
						((RegularFile) target).path().toString());
			}
		} else if (target instanceof FileContent) {
			file = ((FileContent) target).file();
		}

		if (file == null)
			throw new IllegalArgumentException(
					"unsupported metadata source-type " + target.getClass());

		if (Metadata.class.equals(metadataType)) {
			return metadataType.cast(new FileMetadata(file));
		} else {
			throw new IllegalArgumentException("unsupported metadata type: "
					+ metadataType);
		}
	}

	@Override
	public List<Class<?>> listTypes() {
		// Lists Metadata as the only type that resolve accepts.
		return Arrays.asList(new Class<?>[] { Metadata.class });
	}

}
