/*
 * Returns a name for showing a file to the user. On Mac it is the file manager's display name, on
 * Windows a drive root gets the shell's display name, and every other case uses the plain file
 * name.
 */
package de.lanteno.media.components.index;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.process.Platform;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class DisplayNames {
    public static String displayNameOf(File file) {
        String name;

        if (Platform.isMac()) {
            // Native objects created during the lookup are released when the pool drains in the
            // finally block, even if the call throws.
            NSAutoreleasePool pool = NSAutoreleasePool.create();

            try {
                // 4 is NSUTF8StringEncoding
                name = NSFileManager.defaultManager().displayNameAtPath(file.getAbsolutePath()).cStringUsingEncoding(4);
            } finally {
                pool.drain();
            }
        } else if (Platform.isWindows() && file.toPath().equals(file.toPath().getRoot())) {
            name = FileSystemView.getFileSystemView().getSystemDisplayName(file);
        } else {
            name = file.getName();
        }

        return name;
    }

}
