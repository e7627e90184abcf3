/*
 * Supplies file metadata whose media type and creation date come from the macOS Foundation and
 * AppKit APIs. The type is taken from the file name first. Only when that fails is the system
 * asked for the file's type and its preferred extension, and if that also yields nothing the type
 * becomes UNKNOWN. The creation date is read again from the file attributes on every
 * getCreationTime call. Each native query runs inside its own autorelease pool, which is drained
 * afterwards.
 */
package de.lanteno.media.components.mountmanager.osx;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;
import de.lanteno.vfs.MediaContent;
import de.lanteno.vfs.file.BasicFileMetadata;

import java.io.File;
import java.util.Date;

public class FileCreationDateMetadata extends BasicFileMetadata {

    /**
     * A creation time equal to this value is treated as unset.
     */
    private static final long EPOCH_OFFSET_MILLIS = -2082844800000L;
    private final File file;

    public FileCreationDateMetadata(File file) {
        super(file);
        this.file = file;

        MediaContent type = MediaContent.fromFileName(file.getName());
        if (type == null) {
            // type unknown, try getting metadata from OS
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            NSWorkSpace workSpace = NSWorkSpace.sharedWorkspace();
            NSError.Ref ref = NSError.byReference();
            NSString fileType = workSpace.typeOfFile(file.getAbsolutePath(), ref);
            NSError error = ref.nsError();
            // On error the type stays null and falls through to UNKNOWN below.
            if (error != null) {
                // TODO: log warning
            } else {
                NSString extension = workSpace.preferredFilenameExtensionForType(fileType);
                if (extension != null) {
                    // 4 is NSUTF8StringEncoding
                    type = MediaContent.fromExtension(extension.cStringUsingEncoding(4));
                }
            }
            // Drained on both the error and success branches, so the objects created above are
            // released.
            pool.drain();
        }
        if (type == null) {
            type = MediaContent.UNKNOWN;
        }
        if (type != null) {
            typeProperty = ConfigFactory.create("type", type, true, MediaContent.class, this);
        }
    }

    @Override
    public CallbackRegistry<Date> getCreationTime() {
        // Each call reads the file attributes again and builds a new property object.
        return ConfigFactory.create("creationTime", readCreationDate(NSFileManager.NSFileCreationDate.key()), true, Date.class, this);
    }

    private Date readCreationDate(NSString fileCreationDate) {
        NSAutoreleasePool pool = NSAutoreleasePool.create();
        try {
            NSDictionary attributes = NSFileManager.defaultManager().attributesOfItemAtPath_Error(file.getAbsolutePath());
            // A file whose attributes can't be read reports unknownDate instead of throwing.
            if (attributes == null) {
                return unknownDate;
            }
            long time = attributes.objectForKey(fileCreationDate).as(NSDate.class).getTime();
            if (time == EPOCH_OFFSET_MILLIS) {
                // date not set
                return unknownDate;
            }
            return new Date(time);
        } finally {
            // The pool is drained on every return, including the early ones.
            pool.drain();
        }
    }
}
