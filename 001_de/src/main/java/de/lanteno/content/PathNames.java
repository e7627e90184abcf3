/*
 * Splits a path's last name into base and extension, and checks file writability.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;

public class PathNames {

    /**
     * The extension starts after the last dot only when that dot lies after the last "/". So
     * "dir.v2/readme" gives null, "a/b.tar.gz" gives "gz", and "a/b." gives "".
     */
    public static String getFileExtension(String path) {
        Preconditions.checkNotNull(path, "item name must not ne null");
        int lastUnixPos = path.lastIndexOf("/");
        int lastWindowsPos = path.lastIndexOf('.');
        int index = lastWindowsPos != -1 && lastWindowsPos >= lastUnixPos ? lastWindowsPos : -1;
        return index == -1 ? null : path.substring(index + 1, path.length());
    }

    /**
     * Strips the directory part and, when an extension exists, the extension with its dot, so
     * "a/b.tar.gz" gives "b.tar".
     */
    public static String getBaseName(String path) {
        Preconditions.checkNotNull(path, "item name must not ne null");
        int lastUnixPos = path.lastIndexOf("/");
        int index = lastUnixPos == -1 ? 0 : lastUnixPos + 1;
        String extension = getFileExtension(path);
        if (extension == null) {
            return path.substring(index);
        } else {
            return path.substring(index, path.length() - extension.length() - 1);
        }
    }

    public static boolean canWrite(RegularFile file, boolean ignoreMetaFiles) {
        // An existing writable file can be written at once. Otherwise its directory
        // view decides.
        if (file.exists() && file.canWrite()) {
            return true;
        }

        // With ignoreMetaFiles set, the result is true only when EntryUtils.filterMetaFiles
        // returns an empty collection for the file.
        if (!ignoreMetaFiles) {
            return file.getContainingFolder().canWrite();
        } else {
            return EntryUtils.filterMetaFiles(file).isEmpty();
        }
    }
}
