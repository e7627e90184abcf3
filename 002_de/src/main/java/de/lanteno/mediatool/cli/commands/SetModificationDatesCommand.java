/*
 * Shifts file dates so the earliest file lands on the requested date and every other file keeps
 * its distance to it. A first pass finds the earliest nonzero modification time. A second pass
 * computes each new time and writes it as both creation and modification date through
 * NSFileManager.
 */
package de.lanteno.mediatool.cli.commands;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSMutableDictionary;
import de.lanteno.mediatool.cli.OptionsQualifier;

import java.io.File;
import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetModificationDatesCommand
    implements Runnable
{
    private static final Logger log = LoggerFactory.getLogger(SetModificationDatesCommand.class);

    @Inject
    @OptionsQualifier
    private DateOptions options;

    @Override
    public void run()
    {
        try
        {
            Date earliestDate = null;
            Date latestDate = null;
            for(File inputFile : options.inputFiles)
            {
                // A missing file reports lastModified 0, so it is left out.
                Date fileDate = new Date(inputFile.lastModified());
                if(fileDate.getTime() == 0)
                {
                    continue;
                }
                if(earliestDate == null || earliestDate.after(fileDate))
                {
                    earliestDate = fileDate;
                }
                if(latestDate == null || latestDate.before(fileDate))
                {
                    latestDate = fileDate;
                }
            }

            // Skips files with a zero time, as the first pass does, so when no file has a time
            // nothing below runs.
            for(File inputFile : options.inputFiles)
            {
                long modificationTime = inputFile.lastModified();
                if(modificationTime == 0)
                {
                    continue;
                }
                // The new time is the target plus the file's offset from the earliest: with the
                // earliest at T and a file at T plus 90 seconds, that file gets the target date
                // plus 90 seconds.
                long newModificationTime = options.date.getTime() + modificationTime - earliestDate.getTime();
                log.debug("Setting created, last modified, last accessed of " + inputFile + " to " + new Date(newModificationTime));
                setFileTimes(inputFile, new Date(newModificationTime));
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("Setting modification dates failed: " + e.getMessage(), e);
        }
    }

    private static void setFileTimes(File inputFile, Date date)
    {
        // A fresh autorelease pool wraps the Foundation calls and is drained in finally, also
        // after the early return.
        NSAutoreleasePool nsAutoreleasePool = NSAutoreleasePool.create();
        try
        {
            NSFileManager fileManager = NSFileManager.defaultManager();
            NSDictionary dictionary = fileManager.attributesOfItemAtPath_Error(inputFile.getAbsolutePath());
            // Files whose attributes cannot be read are left unchanged, without an error.
            if(null == dictionary)
            {
                return;
            }

            // The current attributes are copied into a mutable dictionary, so only the two date
            // entries change.
            NSMutableDictionary entries = NSMutableDictionary.dictionary();
            entries.addEntriesFromDictionary(dictionary);

            NSDate newDate = NSDate.create(date.getTime());
            entries.setObjectForKey(newDate, NSFileManager.NSFileCreationDate.get());
            entries.setObjectForKey(newDate, NSFileManager.NSFileModificationDate.get());

            fileManager.setAttributes_OfItemAtPath_Error(entries, inputFile.getAbsolutePath());
        }
        finally
        {
            nsAutoreleasePool.drain();
        }
    }
}
