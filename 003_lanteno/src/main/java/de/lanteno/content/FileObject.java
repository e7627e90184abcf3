package de.lanteno.content;

import de.lanteno.base.Named2;

import java.net.URI;
import java.net.URL;
import java.util.Date;

/**
 * Common view of files and folders on a Volume, with services looked up by type.
 */
public interface FileObject extends Named2, ServiceLocator
{

    boolean isFolder();
    boolean isFile();
    Path2 getPath();

    boolean isRegularFile();
    boolean isSymbolicLink();

    boolean exists();
    boolean isDirectory();

    void delete();
    boolean isHidden();
    void copyTo(FileObject fileObject, CopyOption... copyOptions);

    Folder getParent();

    Volume getProvider();


    Date getLastModified();
    Date getCreationTime();


    URI toUri();
    URL toUrl(String ... paths);

    enum CopyOption
    {
        REPLACE_EXISTING,
        ATOMIC_MOVE
    }

    /**
     * Throws ClassCastException if the argument is not an Entry. The program's volumes hand out
     * their folders as content.Folder, which is no FileObject, so every FileObject is already an
     * Entry.
     */
    static Entry toEntry(Object fileObject) {
        return (Entry) fileObject;
    }

    /**
     * The folder at the object's path on its own provider, wrapped without checking storage.
     */
    static Folder toPath(Object fileObject) {
        FileObject fobj = (FileObject)fileObject;
        return fobj.getProvider().getRoot().resolveFolderPath(FsPath.of(fobj.getPath().toString()));
    }
}
