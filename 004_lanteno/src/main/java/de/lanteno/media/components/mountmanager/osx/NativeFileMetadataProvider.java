/*
 * Answers FileMetadata requests for media inputs and file-system nodes by resolving each to a
 * java.io.File and wrapping it in FileCreationDateMetadata. A new metadata object is built for
 * each request, so every call queries the native APIs again.
 */
package de.lanteno.media.components.mountmanager.osx;

import de.lanteno.vfs.FileMetadata;
import de.lanteno.vfs.MediaInput;
import de.lanteno.content.FsNode;

import de.lanteno.vfs.TargetItem;
import de.lanteno.vfs.file.FileResolver;
import de.lanteno.vfs.metadata.MetadataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeFileMetadataProvider implements MetadataProvider {

    private static List<Class<?>> supportedTypes = new ArrayList<>();
    static {
        supportedTypes.add(FileMetadata.class);
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        return Arrays.asList(FileMetadata.class);
    }

    @Override
    public <T> T getMetadata(TargetItem item, Class<T> type) {
        File file = null;
        // MediaInput is tested before FsNode, so an item that is both resolves as a MediaInput;
        // any other item throws IllegalArgumentException.
        if (item instanceof MediaInput) {
            file = FileResolver.toFile((MediaInput)item);
        } else if (item instanceof FsNode) {
            file = FileResolver.toFile((FsNode)item);
        } else {
            throw new IllegalArgumentException("Unsupported type " + item + ". Dont no how to convert to java.io.File");
        }
        T result = null;
        // Only the exact FileMetadata class is accepted, not its subtypes or supertypes.
        if (FileMetadata.class.equals(type)) {
            result = type.cast(new FileCreationDateMetadata(file));
        } else {
            throw new IllegalArgumentException("unsupported metadata type: " + type);
        }
        return result;
    }
}
