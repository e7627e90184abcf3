/*
 * Folder node of the content tree. It resolves folders, files or entries beneath it by segments or
 * by FsPath, and lists its entries (all, filtered, files only or subfolders only) as closable
 * Listing objects. accept hands the folder to a Visitor.
 */
package de.lanteno.content;

import com.google.common.base.Predicate;

public interface Folder extends FsNode {
    void delete3();

    void create();

    Folder resolveFolder(String... pathSegments);

    Folder resolveFolderPath(FsPath path);

    RegularFile resolveFile(String... pathSegments);

    RegularFile resolveFile(FsPath path);

    FsNode resolveEntry(String... pathSegments);

    FsNode resolveEntry(FsPath path);

    Listing<FsNode> listEntries();

    Listing<FsNode> filterEntries(Predicate<? super FsNode> predicate);

    Listing<RegularFile> listFiles();

    Listing<RegularFile> filterFiles(Predicate<? super RegularFile> predicate);

    Listing<Folder> listSubfolders();

    Listing<Folder> filterSubfolders(Predicate<? super Folder> filter);

    void accept(Visitor visitor);
}
