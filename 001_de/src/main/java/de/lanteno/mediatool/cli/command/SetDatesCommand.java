/*
 * Moves the timestamps of a set of files so that the earliest one gets the requested date while
 * the gaps between files stay the same. A first pass finds the earliest nonzero modification time,
 * and a second pass computes each file's new time from it. setFileDates writes the creation and
 * modification dates through Foundation's NSFileManager on macOS. On other platforms it writes
 * them through FileTimestampUtils.
 */
package de.lanteno.mediatool.cli.command;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSMutableDictionary;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.process.Platform;

import java.io.File;
import java.nio.file.attribute.FileTime;
import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetDatesCommand implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SetDatesCommand.class);

    @Inject
    @OptionsQualifier
    private SetDatesOptions options;

    @Override
    public void run() {
        try {
            Date earliest = null;
            Date latest = null;
            for (File f : options.inputFiles) {
                // lastModified returns 0 for a missing file, which is left out.
                Date current = new Date(f.lastModified());
                // A file that reports 0 takes no part in finding the earliest time.
                if (current.getTime() == 0) {
                    continue;
                }
                if ((earliest == null) || earliest.after(current)) {
                    earliest = current;
                }
                if ((latest == null) || latest.before(current)) {
                    latest = current;
                }
            }
            // Shift all files so that the earliest one gets the requested date, keeping relative offsets
            for (File f : options.inputFiles) {
                long current = f.lastModified();
                if (current == 0) {
                    continue;
                }
                // Worked example: with earliest at 1,000,000 ms, this file at 1,060,000 ms and a
                // requested 5,000,000 ms, the result is 5,060,000 ms, one minute after the new
                // earliest.
                long now = options.date.getTime() + current - earliest.getTime();
                log.debug("Setting created, last modified, last accessed of " + f + " to " + new Date(now));
                setFileDates(f, new Date(now));
            }
        }
        catch (Exception e) {
            // Any failure stops the remaining files; files already processed keep their new dates.
            throw new RuntimeException("Setting modification dates failed: " + e.getMessage(), e);
        }
    }

    private static void setFileDates(File f, Date date) {
        // Outside macOS, every timestamp FileTimestampUtils handles is set to the same instant.
        if (!Platform.isMac()) {
            FileTimestampUtils.setAllTimestamps(f, FileTime.fromMillis(date.getTime()));
            return;
        }
        // The autorelease pool is drained in finally, so the Foundation objects created below are
        // freed even on the early return.
        NSAutoreleasePool pools = NSAutoreleasePool.create();
        try {
            NSFileManager fileMan = NSFileManager.defaultManager();
            NSDictionary fileAttributes = fileMan.attributesOfItemAtPath_Error(f.getAbsolutePath());
            // If no attributes can be read for the path, the file is left unchanged without an
            // error.
            if (fileAttributes == null) {
                return;
            }
            NSMutableDictionary newFileAttributes = NSMutableDictionary.dictionary();
            // Starts from a copy of the existing attributes, so only the two dates set below
            // change when they are written back.
            newFileAttributes.addEntriesFromDictionary(fileAttributes);
            NSDate d = NSDate.create(date.getTime());
            newFileAttributes.setObjectForKey(d, NSFileManager.NSFileCreationDate.get());
            newFileAttributes.setObjectForKey(d, NSFileManager.NSFileModificationDate.get());
            fileMan.setAttributes_OfItemAtPath_Error(newFileAttributes, f.getAbsolutePath());
        }
        finally {
            pools.drain();
        }
    }
}
