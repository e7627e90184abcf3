/*
 * Folder implementation over a volume path. Lookups resolve a relative path against this directory
 * and build new VolumeDirectory or VolumeFile views, listings turn the operations object's child
 * paths into entries, and accept walks the tree depth first with an EntryVisitor. Entries from
 * listEntries are plain BaseEntry objects, so listFiles, listDirectories and the visitor convert
 * them by type before use. The listing methods return CloseableIterables wrapping the operations
 * object's listing, which the caller should close.
 */
package de.lanteno.volume;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.vfs.CloseableIterable;
import de.lanteno.content.Folder;

import de.lanteno.content.FsNode;

import de.lanteno.vfs.EntryFilters;
import de.lanteno.vfs.EntryVisitor;
import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitResult;

import de.lanteno.content.Volume;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Folder view of a path on a volume. Constructing one never checks that the path exists or is a
 * directory.
 */
class VolumeDirectory
        extends BaseEntry
        implements Folder
{
    VolumeDirectory(Volume volume, FsPath path)
    {
        super(volume, path);
    }

    @Override
    public FsNode entryAt(String... pathNames)
    {
        // Goes through lookup, so a missing path gives null, whereas directoryAt and fileAt return
        // views without any existence check.
        return lookup(FsPath.of(pathNames));
    }

    @Override
    public Folder directoryAt(String... pathNames)
    {
        return directoryAt(FsPath.of(pathNames));
    }

    @Override
    public RegularFile fileAt(String... pathNames)
    {
        return fileAt(FsPath.of(pathNames));
    }

    @Override
    public void accept(EntryVisitor visitor)
    {
        // A missing directory produces no callbacks at all. The results of the top-level pre and
        // post calls are not used, so this directory's children are walked whatever
        // preVisitDirectory returns here.
        if (!exists()) {
            return;
        }
        visitor.preVisitDirectory(this);

        visitChildren(visitor);
        visitor.postVisitDirectory(this);
    }

    // IOExceptions may be thrown by implementations without being declared
    @SneakyThrows
    private void visitChildren(EntryVisitor visitor)
    {
        // Try-with-resources closes the listing on every exit, including the early returns for
        // TERMINATE.
        try (CloseableIterable<FsNode> entries = listEntries())
        {
            for (FsNode sub : entries) {
                if (sub.isDirectory()) {
                    // The cast holds only if FsNode.toDirectory yields a VolumeDirectory, because
                    // the recursion needs the private visitChildren.
                    VolumeDirectory subDirectory = (VolumeDirectory) FsNode.toDirectory(sub);
                    VisitResult preResult = visitor.preVisitDirectory(subDirectory);
                    // SKIP leaves the subtree unvisited and also skips its postVisitDirectory
                    // call.
                    if (preResult == VisitResult.SKIP) {
                        continue;
                    }
                    if (preResult == VisitResult.TERMINATE) {
                        return;
                    }
                    try
                    {
                        subDirectory.visitChildren(visitor);
                    } catch (Exception e) {
                        // An IOException escaping the subtree is handed to visitFailed, and unless
                        // that answers TERMINATE, postVisitDirectory still runs for the
                        // subdirectory. Other exceptions propagate.
                        if (!(e instanceof IOException ioException)) {
                            throw e;
                        }
                        VisitResult postFailedResult = visitor.visitFailed(ioException);
                        if (postFailedResult == VisitResult.TERMINATE) {
                            return;
                        }
                    }
                    VisitResult postResult = visitor.postVisitDirectory(subDirectory);
                    if (postResult == VisitResult.TERMINATE) {
                        return;
                    }
                } else {
                    VisitResult visitResult = visitor.visitFile(FsNode.toFile(sub));
                    if (visitResult == VisitResult.TERMINATE) {
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            if (!(e instanceof IOException ioException)) {
                throw e;
            }
            // A failure while listing or iterating this directory ends its loop; the visitFailed
            // result is not consulted because nothing remains to visit here.
            visitor.visitFailed(ioException);
        }
    }

    @Override
    public void mkdirs()
    {
        this.operations.createDirectory(this.path);
    }

    @Override
    public FsNode lookup(FsPath relativePath)
    {
        // A null argument raises IllegalArgumentException rather than NullPointerException.
        Preconditions.checkArgument(relativePath != null);

        // The existence and directory checks are two separate storage calls, so the kind of view
        // returned reflects storage at the moment of the second call.
        FsPath resolvedPath = FsPath.resolve(this.path, relativePath);

        if (!this.operations.exists(resolvedPath)) {
            return null;
        }
        if (this.operations.isDirectory(resolvedPath)) {
            return new VolumeDirectory(this.volume, resolvedPath);
        }
        return new VolumeFile(this.volume, resolvedPath);
    }

    @Override
    public Folder directoryAt(FsPath relativePath)
    {
        return new VolumeDirectory(this.volume, FsPath.resolve(this.path, relativePath));
    }

    @Override
    public RegularFile fileAt(FsPath relativePath)
    {
        return new VolumeFile(this.volume, FsPath.resolve(this.path, relativePath));
    }

    @Override
    public CloseableIterable<FsNode> listEntries()
    {
        return CloseableIterable.transform(this.operations.listChildren(this.path), new Function<FsPath, FsNode>()
        {
            @Override
            public FsNode apply(FsPath input) {
                // A plain BaseEntry, neither Folder nor RegularFile, so isDirectory and isFile on
                // it query storage for each entry.
                return new BaseEntry(VolumeDirectory.this.volume, input);
            }
        });
    }

    @Override
    public CloseableIterable<FsNode> listEntries(Predicate<? super FsNode> filter)
    {
        return CloseableIterable.filter(listEntries(), filter);
    }

    @Override
    public CloseableIterable<RegularFile> listFiles()
    {
        // Filtering happens first, so the conversion in apply only sees entries that
        // EntryFilters.files accepted.
        CloseableIterable<FsNode> fileIterable = CloseableIterable.filter(listEntries(), EntryFilters.files());
        CloseableIterable<RegularFile> transformedIterable = CloseableIterable.transform(fileIterable, new Function<FsNode, RegularFile>()
        {
            @Override
            public RegularFile apply(FsNode fileEntry) {
                return (RegularFile) FsNode.toFile(fileEntry);
            }
        });
        return transformedIterable;
    }

    @Override
    public CloseableIterable<RegularFile> listFiles(Predicate<? super RegularFile> filter)
    {
        return CloseableIterable.filter(listFiles(), filter);
    }

    @Override
    public CloseableIterable<Folder> listDirectories()
    {
        CloseableIterable<FsNode> fileIterable = CloseableIterable.filter(listEntries(), EntryFilters.directories());
        CloseableIterable<Folder> transformedIterable = CloseableIterable.transform(fileIterable, new Function<FsNode, Folder>()
        {
            @Override
            public Folder apply(FsNode directoryEntry) {
                return FsNode.toDirectory(directoryEntry);
            }
        });
        return transformedIterable;
    }

    @Override
    public CloseableIterable<Folder> listDirectories(Predicate<? super Folder> filter)
    {
        return CloseableIterable.filter(listDirectories(), filter);
    }


    @Override
    public Folder getParent()
    {
        // Unlike BaseEntry.getParent, a path without a parent gives null instead of a view of a
        // null path.
        if (this.path.getParent() == null) {
            return null;
        }
        return new VolumeDirectory(this.volume, this.path.getParent());
    }
}
