/*
 * Returns a name for showing a file path, chosen by platform: on a Mac it asks NSFileManager for
 * the path's display name, on Windows a file system root gets FileSystemView's system display
 * name, and any other path gets its last name element from File.getName.
 */
package de.lanteno.media.components.index;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.platform.HardwareSupport;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class FileDisplayName
{
    /**
     * path must not be null, since every branch dereferences it.
     */
    public static String displayName(File path)
    {
        if (HardwareSupport.isMac())
        {
            // The pool is created before the Foundation call and drained in finally, so it is
            // released even when the call throws.
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            try
            {
                return NSFileManager.defaultManager()
                    .displayNameAtPath(path.getAbsolutePath())
                    .cStringUsingEncoding(4 /*"NSUTF8StringEncoding"*/);
            }
            finally
            {
                pool.drain();
            }
        }
        else if (HardwareSupport.isWindows()
            && path.toPath().equals(path.toPath().getRoot()))
        {
            // file system roots get the system's display name
            return FileSystemView.getFileSystemView().getSystemDisplayName(path);
        }
        else
        {
            return path.getName();
        }
    }
}
