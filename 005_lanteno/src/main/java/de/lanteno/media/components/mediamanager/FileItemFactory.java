/*
 * Creates a FileItem from a file on disk and its source Entry.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.resource.Entry;

import java.io.File;

public interface FileItemFactory {

    FileItem createFileItem(File file, Entry source);
}
