/*
 * Reads and writes a file's modification, access and creation times. readTimestamps takes all
 * three from the NIO basic attributes and, where Apple native calls are available, replaces the
 * creation time with NSFileManager's value. applyTimestamps drops null or non-positive times,
 * writes the rest through BasicFileAttributeView, then sets the creation time natively as well.
 * copyTimestamps and setTimestamps are thin combinations of these two.
 */
package de.lanteno.media.components;

import de.lanteno.apple.frameworks.foundation.NSArray;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSMutableDictionary;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTimestampUtils {
    
    private static final Logger log = LoggerFactory.getLogger(FileTimestampUtils.class);
    
    /**
     * Immutable holder of the three times of one file; any of them may be null when
     * applyTimestamps builds one for logging after validation.
     */
    public static class Snapshot {
        
        private final FileTime lastModified;
        private final FileTime lastAccessed;
        private final FileTime created;
        
        private Snapshot(FileTime lastModified, FileTime lastAccessTime, FileTime creationTime) {
            this.lastModified = lastModified;
            this.lastAccessed = lastAccessTime;
            this.created = creationTime;
        }

        public FileTime getLastModified() {
            return lastModified;
        }

        public FileTime getLastAccessed() {
            return lastAccessed;
        }

        public FileTime getCreated() {
            return created;
        }

        @Override
        public String toString() {
            return "FileTimestamps{lastModifiedTime=" + lastModified + ", lastAccessTime=" +
                    lastAccessed + ", creationTime=" + created + "}";
        }        
    }

    @SneakyThrows
    public static Snapshot readTimestamps(File source) {
        log.trace("Reading file timestamps from {}", source);
        
        // read the attributes from the Java API
        BasicFileAttributes fileAttrs = Files.readAttributes(Paths.get(source.getAbsolutePath()), BasicFileAttributes.class);
        FileTime lastModifiedTime = fileAttrs.lastModifiedTime();
        FileTime lastAccessTime = fileAttrs.lastAccessTime();
        FileTime creationTime = fileAttrs.creationTime();
        
        log.trace("File time attributes: lastModifiedTime = {}, lastAccessTime = {}, creationTime = {}", 
                lastModifiedTime, lastAccessTime, creationTime);
        
        // on OSX, get the creation time from the NSFileManager attributes       
        if (HardwareSupport.isAppleNativeAvailable()) {
            // Native objects created in the block are released when the pool is drained in the
            // finally block, even if the lookup throws.
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            try {
                NSDictionary attributesOfItemAtPath = NSFileManager.defaultManager().attributesOfItemAtPath_Error(source.getAbsolutePath());
                // When the native lookup returns null, the creation time read through NIO above is
                // kept.
                if (attributesOfItemAtPath != null) {
                    NSMutableDictionary attributes = NSMutableDictionary.dictionary();
                    attributes.addEntriesFromDictionary(attributesOfItemAtPath);      
                    NSDate nsCreationDate = attributesOfItemAtPath.objectForKey(NSFileManager.NSFileCreationDate.get()).as(NSDate.class);
                    creationTime = FileTime.fromMillis(nsCreationDate.getTime());
                    log.trace("OSX file creation time read using native call: {}", creationTime);
                }
            } finally {
                pool.drain();
            }
        }
        return new Snapshot(lastModifiedTime, lastAccessTime, creationTime);        
    }
    
    public static void copyTimestamps(File source, File target) {
        log.debug("Copying file timestamps from {} to {}", source, target);
        
        Snapshot snapshot = readTimestamps(source);
        log.debug("Input file attributes: {}", snapshot);
        
        // Times that fail validation are not written, so the target keeps its own values for those
        // fields.
        applyTimestamps(target, snapshot.lastModified, snapshot.lastAccessed, snapshot.created);
    }

    /**
     * Writes one time to all three fields; a null or non-positive time leaves the file's times
     * unchanged.
     */
    public static void setTimestamps(@Nonnull File target, @Nullable FileTime fileTime) {
        applyTimestamps(target, fileTime, fileTime, fileTime);
    }
    
    @SneakyThrows
    public static void applyTimestamps(@Nonnull File target, @Nullable FileTime lastModifiedTime, 
            @Nullable FileTime lastAccessTime, @Nullable FileTime creationTime) {        
        
        // Each invalid time becomes null, and BasicFileAttributeView.setTimes leaves a timestamp
        // unchanged when its argument is null. An unusable access time is logged only at debug
        // level, the other two at warn.
        lastModifiedTime = validateTime(lastModifiedTime, "last modified", target, true);
        lastAccessTime = validateTime(lastAccessTime, "last access", target, false);
        creationTime = validateTime(creationTime, "creation", target, true);
        
        log.debug("Setting file timestamps from {} to {}", target, new Snapshot(lastModifiedTime, lastAccessTime, creationTime));

        // set times using the Java API
        Path targetPath = Paths.get(target.getAbsolutePath());
        BasicFileAttributeView attrs = Files.getFileAttributeView(targetPath, BasicFileAttributeView.class);
        attrs.setTimes(lastModifiedTime, lastAccessTime, creationTime);
        
        // set creation time on Mac OS using native calls
        if (HardwareSupport.isAppleNativeAvailable() && creationTime != null) {
            // The creation time is written a second time through NSFileManager, and only when it
            // survived validation.
            NSAutoreleasePool pool = NSAutoreleasePool.create();
            try {
                NSFileManager.defaultManager().setAttributes_OfItemAtPath_Error(
                        NSDictionary.create(NSArray.create(NSFileManager.NSFileCreationDate.get()), NSArray.create(NSDate.create(creationTime.toMillis()))),
                        target.getAbsolutePath());
            } finally {
                pool.drain();
            }
        }
        
        // Re-reads the target only for trace output, which costs another attribute read and, on
        // Apple, another native call.
        if (log.isTraceEnabled()) {
            log.trace("File timestamps set to {}", readTimestamps(target));                
        }        
    }

    /**
     * A time at or before the epoch counts as invalid: FileTime.fromMillis(0) fails the test,
     * fromMillis(1) passes.
     */
    private static boolean isValidTime(FileTime time) {
        return time != null && time.toMillis() > 0;
    }
    
    /**
     * Returns the time unchanged if valid, otherwise logs the label, value and the target's label
     * and returns null.
     */
    @Nullable
    private static FileTime validateTime(FileTime time, String label, File target, boolean warnIfInvalid) {
        if (isValidTime(time)) {
            return time;
        } else {
            if (warnIfInvalid) {
                log.warn("{} time = {} is invalid and will not be set for file {}", label, time, ObjectLabels.label((Object) target));                
            } else {
                log.debug("{} time = {} is invalid and will not be set for file {}", label, time, ObjectLabels.label((Object) target));
            }
            return null;
        }
    }
}
