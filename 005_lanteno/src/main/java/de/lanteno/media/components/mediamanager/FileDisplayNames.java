/*
 * Returns a name for showing a file to users: the Foundation file manager's display name on macOS,
 * Swing FileSystemView's system display name for drive roots on Windows, and the plain last path
 * element everywhere else.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.process.Platform;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class FileDisplayNames {

    public static String displayName( File file ) {
        if ( Platform.isMac() ) {
            NSAutoreleasePool localAutoreleasePool = NSAutoreleasePool.create();
            try {
                return NSFileManager.defaultManager()
                    .displayNameAtPath( file.getAbsolutePath() )
                    .cStringUsingEncoding( 0x4 );
            }
            finally {
                // Drained in finally so the pool is released even when the lookup throws.
                localAutoreleasePool.drain();
            }
        }
        else if ( Platform.isWindows() && file.toPath().equals( file.toPath().getRoot() ) ) {
            return FileSystemView.getFileSystemView().getSystemDisplayName( file );
        }
        else {
            return file.getName();
        }
    }

}
