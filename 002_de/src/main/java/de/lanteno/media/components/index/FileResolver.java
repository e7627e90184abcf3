/*
 * Resolves file-system nodes to devices. A RegularFile or IoSource node is turned into a
 * java.io.File, and the DeviceManager returns that file's device. MountPointPath is the only type
 * it advertises.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.watch.Resolver;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileResolver implements Resolver {

    private DeviceManager provider;
    /**
     * Static and filled once in the initializer, so every instance returns this same one-entry
     * list.
     */
    private static List<Class<?>> supportedClasses = new ArrayList<>();

    static {
        supportedClasses.add(MountPointPath.class);
    }

    public FileResolver(DeviceManager provider) {
        this.provider = provider;
    }

    @Override
    public List<Class<?>> listTypes() {
        return supportedClasses;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T resolve(FsNode f, Class<T> clazz) {
        File file = null;
        // RegularFile is tested first, so an object that is both types goes through that
        // overload.
        if (f instanceof RegularFile) {
            file = FileUtils.fromContent((RegularFile) f);
        } else if (f instanceof IoSource) {
            file = FileUtils.fromContent((IoSource) f);
        } else {
            throw new IllegalArgumentException(
                    "This provider only is only applicable for instances of " + RegularFile.class.getName()
                            + " and " + IoSource.class.getName());
        }
        // clazz is never consulted and the cast is unchecked, so a mismatched type shows up as a
        // ClassCastException where the caller uses the result.
        return (T) provider.getDeviceForFile(file);
    }
}
