/*
 * Extends file attribute metadata with a content type worked out on macOS and a creation time read
 * through NSFileManager. The constructor tries the file name first, then asks NSWorkspace for the
 * file's type and its preferred extension, and falls back to UNKNOWN.
 */
package de.lanteno.media.components.mm.osx;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.ContentType2;
import de.lanteno.file.FileAttributesMetadata;

import java.io.File;
import java.util.Date;

public class OsxFileMetadata extends FileAttributesMetadata {

    // 1904-01-01 00:00:00 UTC in milliseconds since 1970
    private static final long HFS_EPOCH_MS = -2082844800000L;
    /**
     * Kept for readDate, which queries attributes by absolute path.
     */
    private final File file;

    public OsxFileMetadata(File file) {
        super(file);
        this.file = file;

        // A type from the file name wins; the native lookup runs only when that yields null.
        ContentType2 contentType = ContentType2.fromFileName(file.getName());
        if (contentType == null) {
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            NSWorkSpace workspace = NSWorkSpace.sharedWorkspace();
            NSError.Ref errorRef = NSError.byReference();
            // Asks the workspace for the file's type, then maps its preferred extension back
            // through ContentType2.fromExtension.
            NSString type = workspace.typeOfFile(file.getAbsolutePath(), errorRef);
            if (errorRef.nsError() == null) {
                NSString suggestedExtension = workspace
                        .preferredFilenameExtensionForType(type);
                if (suggestedExtension != null) {
                    // 4 = UTF-8
                    contentType = ContentType2.fromExtension(suggestedExtension
                            .cStringUsingEncoding(4));
                }
            }
            pool.drain();
        }
        if (contentType == null) {
            // Unrecognized files end up UNKNOWN, so the type attribute is always set.
            contentType = ContentType2.UNKNOWN;
        }
        if (contentType != null) {
            this.type = AttributeFactory.create("type", contentType, true, ContentType2.class,
                    this);
        }

    }

    @Override
    public Attribute2<Date> getCreationTime() {
        // Overrides the inherited creation time with the file manager's creation date.
        return AttributeFactory.create("creationTime", readDate(NSFileManager.NSFileCreationDate.get()), true,
                Date.class, this);
    }

    private Date readDate(NSString attributeKey) {
        NSAutoreleasePool pool = NSAutoreleasePool.create();
        try {
            NSFileManager fileManager = NSFileManager.defaultManager();
            NSDictionary dict = fileManager.attributesOfItemAtPath_Error(file
                    .getAbsolutePath());
            // Unreadable attributes yield MIN_TIME instead of failing.
            if (dict == null) {
                return MIN_TIME;
            }
            long ts = dict.objectForKey(attributeKey).as(NSDate.class).getTime();
            // The HFS epoch lies 24107 days (66 years with 17 leap days) before 1970, i.e. 24107 ×
            // 86,400,000 = 2,082,844,800,000 ms.
            if (ts == HFS_EPOCH_MS) {
                // a date at the HFS epoch counts as not set
                return MIN_TIME;
            }
            return new Date(ts);
        } finally {
            // Drained on every return, including the early MIN_TIME ones.
            pool.drain();
        }
    }
}
