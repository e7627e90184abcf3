/*
 * Supplies FileAttributes2 metadata for content and file-system nodes by resolving them to a
 * java.io.File and wrapping it in OsxFileMetadata.
 */
package de.lanteno.media.components.mm.osx;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;
import de.lanteno.volume.cache.MetaDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileMetadataProvider implements MetaDataProvider {

    private static List<Class<?>> supportedTypes = new ArrayList<Class<?>>();

    static {
        supportedTypes.add(FileAttributes2.class);
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        // Returns a new fixed-size list holding just FileAttributes2 on each call.
        return Arrays.asList(new Class<?>[]{FileAttributes2.class});
    }

    @Override
    public <T> T getMetaData(Adaptable source, Class<T> targetType) {
        File file = null;
        // The source is converted first, so an unsupported source throws even when the target type
        // would be valid.
        if (source instanceof IoSource) {
            file = FileUtils.fromContent((IoSource) source);
        } else if (source instanceof FsNode) {
            file = FileUtils.fromResource((FsNode) source);
        } else {
            throw new IllegalArgumentException("Unsupported type " + source
                    + ". Dont no how to convert to java.io.File");
        }
        // Only exactly FileAttributes2 is accepted; any other class, including a subtype, throws.
        if (FileAttributes2.class.equals(targetType)) {
            return targetType.cast(new OsxFileMetadata(file));
        } else {
            throw new IllegalArgumentException("unsupported metadata type: " + targetType);
        }
    }

}
