/*
 * Common view of a file-system entry, file or folder, covering queries, deletion, moving and
 * URI/URL conversion. The static helpers turn any node into its file or folder form through the
 * volume that owns it.
 */
package de.lanteno.content;

import de.lanteno.base.Named2;
import de.lanteno.volume.cache.AbstractVolume;

import java.net.URI;
import java.net.URL;
import java.util.Date;

public interface FsNode extends Named2, Adaptable {

    boolean isDirectory();
    boolean isFile();
    FsPath getPath();
    boolean exists();
    boolean isHidden();
    boolean isSymlink();
    boolean canWrite();
    void delete();
    boolean isWritable();
    void moveTo(FsNode target, MoveOption... options);
    Folder getContainingFolder();
    Folder getParent();
    Volume getFileSystem();
    Date getCreationTime();
    Date getLastModifiedTime();
    URI toUri();
    URL toUrl(String... parameters);

    /**
     * Both helpers cast the argument to FsNode and its volume to AbstractVolume, so any other type
     * raises ClassCastException.
     */
    public static RegularFile toFile(Object node) {
        FsNode n = (FsNode) node;
        return ((AbstractVolume) n.getFileSystem()).toFile(n);
    }

    public static Folder toDirectory(Object node) {
        FsNode n = (FsNode) node;
        return ((AbstractVolume) n.getFileSystem()).toFolder(n);
    }
}
