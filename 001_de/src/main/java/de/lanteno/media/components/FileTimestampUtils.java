/*
 * Reads and writes a file's modification, access and creation times through java.nio basic
 * attributes, and on macOS also goes through the Foundation file manager for the creation date.
 * readFileTimestamps bundles the three times into a FileTimestamps. copyFileTimestamps reads one
 * file and hands the result to setFileTimestamps, and setAllTimestamps writes one time into all
 * three slots. Each native call runs inside an autorelease pool that is drained in a finally
 * block, so the pool is drained on both normal and exceptional exit.
 */
package de.lanteno.media.components;

import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSDate;
import de.lanteno.apple.frameworks.foundation.NSDictionary;
import de.lanteno.apple.frameworks.foundation.NSFileManager;
import de.lanteno.apple.frameworks.foundation.NSMutableDictionary;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.process.Platform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTimestampUtils {

    private static final Logger log = LoggerFactory.getLogger(FileTimestampUtils.class);

    @SneakyThrows
    public static FileTimestamps readFileTimestamps(File file) {
	log.trace("Reading file timestamps from {}", file);

	BasicFileAttributes attributes = Files.readAttributes(Paths.get(file.getAbsolutePath()), BasicFileAttributes.class);

	FileTime lastModifiedTime = attributes.lastModifiedTime();
	FileTime lastAccessTime = attributes.lastAccessTime();
	FileTime creationTime = attributes.creationTime();
	log.trace("File time attributes: lastModifiedTime = {}, lastAccessTime = {}, creationTime = {}", lastModifiedTime, lastAccessTime, creationTime);

	// On macOS the java.nio creation time is replaced by the native creation date when the native
	// attributes can be read; if they come back null, the java.nio value is kept.
	if (Platform.isMacOs()) {
	    // Native objects created in this block belong to this pool and are released when it is
	    // drained below.
	    NSAutoreleasePool pool = NSAutoreleasePool.create();
	    try {
		NSFileManager fileManager = NSFileManager.defaultManager();
		NSDictionary fileAttributes = fileManager.attributesOfItemAtPath_Error(file.getAbsolutePath());
		if (fileAttributes != null) {

		    // have to create a mutable copy
		    NSMutableDictionary mutableFileAttributes = NSMutableDictionary.dictionary();
		    mutableFileAttributes.addEntriesFromDictionary(fileAttributes);

		    NSString key = NSFileManager.NSFileCreationDate.get();
		    NSDate date = fileAttributes.objectForKey(key).as(NSDate.class);
		    // The native date's getTime value is read as milliseconds when it is turned into a
		    // FileTime.
		    creationTime = FileTime.fromMillis(date.getTime());
		    log.trace("OSX file creation time read using native call: {}", creationTime);

		}

	    } finally {
		pool.drain();
	    }
	}

	return new FileTimestamps(lastModifiedTime, lastAccessTime, creationTime);
    }

    /**
     * On macOS the creation time copied is the native one, because it is read through
     * readFileTimestamps.
     */
    public static void copyFileTimestamps(File source, File target) {

	log.debug("Copying file timestamps from {} to {}", source, target);

	FileTimestamps sourceTimestamps = readFileTimestamps(source);

	log.debug("Input file attributes: {}", sourceTimestamps);

	setFileTimestamps(target, sourceTimestamps.lastModifiedTime, sourceTimestamps.lastAccessTime, sourceTimestamps.creationTime);
    }

    /**
     * One time is used for modification, access and creation alike.
     */
    public static void setAllTimestamps(File file, FileTime createAndModificationTime) {
	setFileTimestamps(file, createAndModificationTime, createAndModificationTime, createAndModificationTime);
    }

    @SneakyThrows
    public static void setFileTimestamps(File file, FileTime lastModifiedTime, FileTime lastAccessTime, FileTime creationTime) {

	log.debug("Setting file timestamps from {} to {}", file, new FileTimestamps(lastModifiedTime, lastAccessTime, creationTime));

	// the modification time is set directly as well as through the attribute view
	file.setLastModified(lastModifiedTime.toMillis());

	Files.getFileAttributeView(Paths.get(file.getAbsolutePath()), BasicFileAttributeView.class).setTimes(lastModifiedTime, lastAccessTime, creationTime);

	if (Platform.isMacOs()) {
	    NSAutoreleasePool pool = NSAutoreleasePool.create();
	    try {
		NSFileManager fileManager = NSFileManager.defaultManager();
		NSDictionary fileAttributes = fileManager.attributesOfItemAtPath_Error(file.getAbsolutePath());
		// If the native attributes cannot be read, the method returns here. The finally block
		// still drains the pool, but the trace readback at the end is skipped.
		if (fileAttributes == null) {
		    return;
		}

		// have to create a mutable copy
		NSMutableDictionary mutableFileAttributes = NSMutableDictionary.dictionary();
		mutableFileAttributes.addEntriesFromDictionary(fileAttributes);

		NSString key = NSFileManager.NSFileCreationDate.get();
		NSDate date = NSDate.create(creationTime.toMillis());
		mutableFileAttributes.setObjectForKey(date, key);
		fileManager.setAttributes_OfItemAtPath_Error(mutableFileAttributes, file.getAbsolutePath());
	    } finally {
		pool.drain();
	    }
	}

	// The readback runs only with trace logging on, because it reads the file's attributes again
	// and, on macOS, calls native code.
	if (log.isTraceEnabled()) {
	    log.trace("File timestamps set to {}", readFileTimestamps(file));
	}
    }
}
