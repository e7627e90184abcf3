/*
 * Operations on a folder in a content tree: creating it, resolving and copying children by path,
 * listing children as CloseableIterables, and walking the tree with a Visitor.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

public interface Folder extends FileObject
{

    void mkdirs();

    Folder resolveFolder( String... path );

    Folder copyTo( Path2 target );

    Entry resolveFile( String... path );

    Entry copyFileTo( Path2 target );

    FileObject resolve( String... path );

    FileObject resolveTo( Path2 target );

    /**
     * forEach and stream on the returned listing close it once they are done.
     */
    CloseableIterable<FileObject> listChildren();

    CloseableIterable<FileObject> listChildrenMatching( Predicate<? super FileObject> filter );

    CloseableIterable<Entry> listFiles();

    CloseableIterable<Entry> listFilesMatching( Predicate<? super Entry> filter );

    CloseableIterable<Folder> listFolders();

    CloseableIterable<Folder> listFoldersMatching( Predicate<? super Folder> filter );

    void walk( Visitor visitor );

}
