package de.lanteno.media.components.resource.fc;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.volume.cache.MetaDataProvider;

import java.util.Arrays;
import java.util.List;

import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;

/**
 * Supplies FileAttributes for nodes of an FcResource only. FcResource.openAt registers it.
 */
public class FcMetadataProvider implements MetaDataProvider {


    @Override
    public List<Class<?>> getSupportedTypes() {
        return Arrays.asList(new Class<?>[]{FileAttributes2.class});
    }

    /**
     * The server listing happens before the type check, so asking for an unsupported type still
     * costs one round trip.
     */
    @Override
    public <T> T getMetaData(final Adaptable source, Class<T> type) {
        FileListDataItem fileListDataItem = null;
        if (source instanceof FsNode) {
            final FsNode entry = (FsNode) source;
            final Volume fileSystem = entry.getFileSystem();
            if(fileSystem instanceof FcResource) {
                final FcResource fcResource = (FcResource) fileSystem;
                // This lists the node's parent folder and uses the item of the node's name, which
                // also moves the client's working directory. The root has no parent to list.
                final FsPath parent = entry.getPath().getParent();
                if (parent != null) {
                    final FileListData fileListData = fcResource.listDirectory(parent);
                    fileListDataItem = fileListData.stream().filter(item -> item.getName().equals(entry.getName())).findFirst().orElse(null);
                }
            }
        }
        // An IllegalArgumentException is thrown for sources that are not FsNodes, nodes of other
        // volumes, the root and nodes missing from their folder's listing alike.
        if(fileListDataItem == null) {
            throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
        }
        if (FileAttributes2.class.equals(type)) {
            return type.cast(new FcMetadata(fileListDataItem));
        } else throw new IllegalArgumentException("unsupported metadata type: " + type);
    }
}
