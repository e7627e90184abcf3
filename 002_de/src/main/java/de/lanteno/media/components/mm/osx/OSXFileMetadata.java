/*
 * Supplies file metadata on macOS. It picks a content type from the file name, falling back to the
 * system's type identifier for the file, and reads the creation date from the file manager's
 * attributes. Native calls run inside an autorelease pool that is drained afterwards.
 */
package de.lanteno.media.components.mm.osx;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSError$Ref;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;
import de.lanteno.content.ContentType2;
import de.lanteno.files.FileMetadata;

import java.io.File;
import java.util.Date;

public class OSXFileMetadata extends FileMetadata
{
    // 1904-01-01, reported for files that carry no date
    private static final long NS_DATE_OFFSET = -2082844800000L;
    private final File file;

    public OSXFileMetadata(File file)
    {
        super(file);
        this.file = file;
        // The file name is tried first; the system is asked only when the name gives no type.
        ContentType2 mt = ContentType2.fromFileName(file.getName());

        if (mt == null)
        {
            NSAutoreleasePool p = NSAutoreleasePool.create();
            NSWorkSpace workSpace = NSWorkSpace.sharedWorkspace();
            NSError$Ref e = NSError.byReference();
            // Asks the system for the file's type identifier, then turns it back into a preferred
            // extension that ContentType2 can map.
            NSString utiStr = workSpace.typeOfFile(file.getAbsolutePath(), e);

            // On an error, or when no preferred extension exists, mt stays null and falls through
            // to UNKNOWN below.
            if (e.nsError() == null)
            {
                NSString nsMt = workSpace.preferredFilenameExtensionForType(utiStr);
                if (nsMt != null)
                {
                    String cMt = nsMt.cStringUsingEncoding(4);
                    mt = ContentType2.fromExtension(cMt);
                }
            }

            p.drain();
        }

        if (mt == null)
        {
            // From here on mt is never null, so the type attribute below is always assigned.
            mt = ContentType2.UNKNOWN;
        }

        if (mt != null)
        {
            super.type = AttributeFactory.create("type", mt, true, ContentType2.class, this);
        }
    }

    @Override
    public Attribute2<Date> creationTime()
    {
        // Builds the attribute from whatever dateAttribute returns, including missingDate.
        Date v = this.dateAttribute(NSFileManager.NSFileCreationDate.get());
        return AttributeFactory.create("creationTime", v, true, Date.class, this);
    }

    /**
     * Reads one date attribute by key. Returns missingDate when the attributes cannot be read or
     * the time equals NS_DATE_OFFSET.
     */
    private Date dateAttribute(NSString name)
    {
        NSAutoreleasePool pool = NSAutoreleasePool.create();

        Date date;
        // The finally block drains the pool on every exit, including both early returns.
        try
        {
            NSDictionary atts = NSFileManager.defaultManager().attributesOfItemAtPath_Error(this.file.getAbsolutePath());

            if (atts == null)
            {
                return missingDate;
            }

            long time = atts.objectForKey(name).as(NSDate.class).getTime();

            if (time == NS_DATE_OFFSET)
            {
                return missingDate;
            }

            date = new Date(time);
        }
        finally
        {
            pool.drain();
        }

        return date;
    }
}
