/*
 * Turns a source into a java.io.File and builds a FileAttributesMetadata snapshot for it. An
 * FsNode on a FileVolume maps to its path under the volume's base directory, and a FileContent
 * supplies its file directly. FileAttributes2 is the only type served; any other source or type
 * raises IllegalArgumentException.
 */
package de.lanteno.file;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.Volume;
import de.lanteno.volume.cache.MetaDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileMetadataProvider implements MetaDataProvider {
	private static List<Class<?>> supportedTypes = new ArrayList<>();
	
	static {
		supportedTypes.add(FileAttributes2.class);
	}

	@Override
	public <T> T getMetaData(Adaptable source, Class<T> type) {
		File file = null;

		if (source instanceof FsNode) {
			Volume filesystem = ((FsNode)source).getFileSystem();
			if (filesystem instanceof FileVolume) {
				// The node's path is resolved against baseDir: base /data with path docs/a.txt
				// gives /data/docs/a.txt.
				file = new File(((FileVolume)filesystem).baseDir, ((FsNode)source).getPath().toString());
			}
			
		} else if (source instanceof FileContent) {
			file = ((FileContent)source).getFile();
		}
		
		if (null == file) {
			throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
		}
		
		if (FileAttributes2.class.equals(type)) {
			// A new snapshot is built on every call, so its values reflect the file at call time.
			return type.cast(new FileAttributesMetadata(file));
		}
		
		throw new IllegalArgumentException("unsupported metadata type: " + type);
	}

	@Override
	public List<Class<?>> getSupportedTypes() {
		return Arrays.asList(FileAttributes2.class);
	}

}
