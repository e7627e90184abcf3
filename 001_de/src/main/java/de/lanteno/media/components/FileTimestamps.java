/*
 * Holds a file's last-modified, last-access and creation times as FileTimestampUtils reads or
 * writes them. The fields are final and package-visible, and they are set only through the
 * package-private constructor.
 */
package de.lanteno.media.components;

import java.nio.file.attribute.FileTime;

public class FileTimestamps {

    final FileTime lastModifiedTime;

    final FileTime lastAccessTime;

    final FileTime creationTime;

    FileTimestamps(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime creationTime) {
	this.lastModifiedTime = lastModifiedTime;
	this.lastAccessTime = lastAccessTime;
	this.creationTime = creationTime;
    }

    public FileTime getLastModifiedTime() {
	return lastModifiedTime;
    }

    public FileTime getLastAccessTime() {
	return lastAccessTime;
    }

    public FileTime getCreationTime() {
	return creationTime;
    }

    @Override
    public String toString() {
	// The text appears in the debug and trace logging of FileTimestampUtils.
	return "FileTimestamps{" +
		       "lastModifiedTime=" + lastModifiedTime +
		       ", lastAccessTime=" + lastAccessTime +
		       ", creationTime=" + creationTime +
		       '}';
    }
}
