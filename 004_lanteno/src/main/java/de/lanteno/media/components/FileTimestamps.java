/*
 * Reads and writes a file's last-modified, last-access and creation times. getFileTimes takes all
 * three from the standard NIO basic attributes; on macOS it then replaces the creation time with
 * the value reported by NSFileManager. setFileTimes first turns each missing or non-positive time
 * into null, which makes the NIO setTimes call leave that attribute unchanged, and on macOS it
 * also writes the creation time natively. copyFileTimes reads from one file and writes to another
 * through these two methods. Each native call runs inside an autorelease pool that is drained in a
 * finally block.
 */
package de.lanteno.media.components;

import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSMutableDictionary;
import de.lanteno.logging.LogHelper;
import de.lanteno.platform.PlatformInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTimestamps {
    private static final Logger logger = LoggerFactory.getLogger(FileTimestamps.class);

    @SneakyThrows
    public static FileTimes getFileTimes(final File file) {
        logger.trace("Reading file timestamps from {}", file);
        BasicFileAttributes inputFileAttributes =
            Files.readAttributes(Paths.get(file.getAbsolutePath()), BasicFileAttributes.class);
        FileTime inputModifiedDate = inputFileAttributes.lastModifiedTime();
        FileTime inputAccessDate = inputFileAttributes.lastAccessTime();
        // On file systems that keep no creation time, NIO returns a fallback value such as the
        // modified time or the epoch; on macOS the native branch below overrides it.
        FileTime inputCreationDate = inputFileAttributes.creationTime();
        logger.trace("File time attributes: " + "lastModifiedTime = {}, " + "lastAccessTime = {}, "
            + "creationTime = {}", inputModifiedDate, inputAccessDate, inputCreationDate);

        if (PlatformInfo.isMacOS()) {
            // The pool is drained in the finally block, so objects autoreleased by the native
            // calls are released even when a call throws.
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            try {
                NSDictionary fileAttributes =
                    NSFileManager.defaultManager().attributesOfItemAtPath_Error(file.getAbsolutePath());
                // When the native lookup yields no attributes, the creation time from NIO is kept.
                if (fileAttributes != null) {
                    NSMutableDictionary.dictionary().addEntriesFromDictionary(fileAttributes);
                    // NSDate.getTime gives epoch milliseconds, which FileTime.fromMillis turns
                    // into the value returned.
                    inputCreationDate = FileTime.fromMillis(
                        fileAttributes.objectForKey(NSFileManager.NSFileCreationDate.get()).as(NSDate.class).getTime());
                    logger.trace("OSX file creation time read using native call: {}", inputCreationDate);
                }
            } finally {
                pool.drain();
            }
        }
        
        return new FileTimes(inputModifiedDate, inputAccessDate, inputCreationDate);
    }

    /**
     * The output file must already exist, because setFileTimes looks up its attribute view and
     * writes to it.
     */
    public static void copyFileTimes(final File input, final File output) {
        logger.debug("Copying file timestamps from {} to {}", input, output);
        FileTimes inputFileTimes = getFileTimes(input);
        logger.debug("Input file attributes: {}", inputFileTimes);
        setFileTimes(output, inputFileTimes.lastModified, inputFileTimes.lastAccess, inputFileTimes.creation);
    }

    /**
     * Writes one value to all three attributes; a null or non-positive value leaves all three as
     * they are.
     */
    public static void setFileTimes(@Nonnull final File output, @Nullable final FileTime timestamp) {
        setFileTimes(output, timestamp, timestamp, timestamp);
    }
    
    @SneakyThrows
    public static void setFileTimes(@Nonnull final File output, @Nullable final FileTime lastModified, 
        @Nullable final FileTime lastAccess, @Nullable final FileTime created ) {
        // An invalid modified or creation time is logged at warn level, but an invalid access time
        // only at debug; none of them throws.
        FileTime outputModifiedTime = validateTime(lastModified, "last modified", output, true);
        FileTime outputAccessTime = validateTime(lastAccess, "last access", output, false);
        FileTime outputCreatedTime = validateTime(created, "creation", output, true);
        logger.debug("Setting file timestamps from {} to {}", output,
            new FileTimes(outputModifiedTime, outputAccessTime, outputCreatedTime));

        BasicFileAttributeView outputFileAttributeView = Files.getFileAttributeView(
            Paths.get(output.getAbsolutePath()), BasicFileAttributeView.class);
        // Any null argument here leaves that timestamp unchanged, so only the valid values are
        // written.
        outputFileAttributeView.setTimes(outputModifiedTime, outputAccessTime, outputCreatedTime);
        // The creation time is written again through NSFileManager, and this step is skipped when
        // validation dropped it.
        if (PlatformInfo.isMacOS() && outputCreatedTime != null) {
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            try {
                NSFileManager.defaultManager().setAttributes_OfItemAtPath_Error(
                    NSDictionary.create(
                        NSArray.create(NSFileManager.NSFileCreationDate.get()),
                        NSArray.create(NSDate.create(
                            outputCreatedTime.toMillis()))),
                    output.getAbsolutePath());
            } finally {
                pool.drain();
            }
        }

        // Re-reading the times costs another file-system call, so it runs only when trace logging
        // is on.
        if (logger.isTraceEnabled()) {
            logger.trace("File timestamps set to {}", getFileTimes(output));
        }
    }

    /**
     * Zero counts as invalid, not only negatives: FileTime.fromMillis(0) is rejected, while
     * fromMillis(1) is accepted.
     */
    private static boolean isValidTime(final FileTime time) {
        return time != null && time.toMillis() > 0;
    }

    /**
     * Returns the time unchanged when it is valid and null otherwise; the fail flag chooses only
     * the log level and never raises an error.
     */
    @Nullable
    private static FileTime validateTime(final FileTime time, final String type, final File file, final boolean fail) {
        if (isValidTime(time)) {
            return time;
        }
        if (fail) {
            logger.warn("{} time = {} is invalid and will not be set for file {}",
                type, time, LogHelper.describe((Object) file));
        } else {
            logger.debug("{} time = {} is invalid and will not be set for file {}",
                type, time, LogHelper.describe((Object) file));
        }
        return null;
    }

}
