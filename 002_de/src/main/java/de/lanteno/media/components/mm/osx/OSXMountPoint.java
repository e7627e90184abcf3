/*
 * Opens a directory as a file volume on macOS and adds a hidden-file test that also asks the
 * system. The open overloads all lead to the four-argument form. That form names the volume after
 * the root directory, or a fixed default when the root's name is empty, and attaches a
 * FileMetadataProvider.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSURL;
import de.lanteno.apple.frameworks.foundation.NSURLResourceKey;
import de.lanteno.storage.Resource;
import de.lanteno.content.Volume;
import de.lanteno.files.FileMetadataProvider;
import de.lanteno.files.FileVolume;

import java.io.File;

public class OSXMountPoint extends FileVolume
{
    private OSXMountPoint(File root, boolean metadataOnly)
    {
        super(root, metadataOnly);
    }

    public static Volume open(File root)
    {
        return open(root, false);
    }

    public static Volume open(File root, boolean metadataOnly)
    {
        return open(root, null, metadataOnly);
    }

    public static Volume open(File root, String name)
    {
        return open(root, name, false);
    }

    public static Volume open(File root, String name, boolean metadataOnly)
    {
        FileVolume volume = new OSXMountPoint(root, metadataOnly);
        if (name == null)
        {
            // A root such as / has an empty name, which becomes null here and so takes the default
            // below.
            name = Strings.emptyToNull(root.getName());
        }

        if (name == null)
        {
            name = "Macintosh HD";
        }

        volume.setName(name == null ? root.getName() : name);
        volume.setMetadataProvider(new FileMetadataProvider());
        return volume;
    }

    @Override
    protected boolean isHidden(Resource resource)
    {
        // Resolves the resource against the volume's base path and checks that it lies within the
        // volume before touching the file system.
        File file = new File(this.basePath, resource.toString());
        checkWithinVolume(file.getAbsolutePath());
        // On Unix-like systems Java already reports dot-files as hidden, so the native query runs
        // only for files this check does not catch.
        if (file.isHidden())
        {
            return true;
        }
        else
        {
            NSAutoreleasePool pool = NSAutoreleasePool.create();

            boolean hidden;
            try
            {
                NSURL url = NSURL.fileURLWithPath(file.getAbsolutePath());
                // Asks the system for the file URL's hidden resource value.
                hidden = url.getResourceValue_forKey(NSURLResourceKey.IS_HIDDEN.value());
            }
            finally
            {
                // Drained in finally, so the pool is released even if the lookup throws.
                pool.drain();
            }

            return hidden;
        }
    }
}
