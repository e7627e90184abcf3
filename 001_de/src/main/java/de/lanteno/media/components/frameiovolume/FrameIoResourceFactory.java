/*
 * Builds Frame.io nodes from asset resources by their type string. A type of "folder" gives a
 * FrameIoFolder, and any other type gives a FrameIoFile.
 */
package de.lanteno.media.components.frameiovolume;

import de.lanteno.media.components.frameio.FrameIoAssetResource;

public class FrameIoResourceFactory {

    static WrappedResource create(FrameIoAssetResource resource, FrameIoVolume volume, FrameIoResource parent) {
        return resource.getType().equals("folder") ?
                new FrameIoFolder(resource, volume, parent) : new FrameIoFile(resource, volume, parent);
    }

    /**
     * Unlike create, this rejects a non-folder type with an IllegalArgumentException instead of
     * building a file.
     */
    static FrameIoFolder createFolder(FrameIoAssetResource resource, FrameIoVolume volume, FrameIoResource parent) {
        if(resource.getType().equals("folder")) {
            return new FrameIoFolder(resource, volume, parent);
        } else throw new IllegalArgumentException("Resource is not a folder");
    }
}
