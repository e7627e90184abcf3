/*
 * Folder entry on an AbstractVolume. Names are resolved by appending them to this folder's path,
 * and listings come from the volume's protected listing methods. accept performs a depth-first
 * walk that reports each child folder before its contents, and again afterwards through
 * postVisitFolder. The visitor results SKIP and TERMINATE steer the walk, and IOExceptions from
 * listing or nested walks go to visitError.
 */
package de.lanteno.volume.cache;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Visitor;
import de.lanteno.content.VisitResult;

import java.io.IOException;

class VolumeFolder extends AbstractEntry implements Folder {
    VolumeFolder(AbstractVolume volume, FsPath path) {
        super(volume, path);
    }

    @Override
    public FsNode resolveEntry(String... names) {
        // Missing targets give null here, while resolveFolder and resolveFile wrap the path
        // without checking it.
        return resolveEntry(FsPath.of(names));
    }

    @Override
    public Folder resolveFolder(String... names) {
        return resolveFolderPath(FsPath.of(names));
    }

    @Override
    public RegularFile resolveFile(String... names) {
        return resolveFile(FsPath.of(names));
    }

    @Override
    public void accept(Visitor visitor) {
        // A missing folder gets no visitor calls. The visitor's results for the starting folder
        // itself are not consulted, and its postVisitFolder runs after the walk however the walk
        // ended.
        if (!exists()) {
            // Stop here.
            return;
        }
        visitor.visitFolder(this);
        walkChildren(visitor);
        visitor.postVisitFolder(this);
    }

    private void walkChildren(Visitor visitor) {
        try {
            // Listings and volume implementations may throw IOException without declaring it.
            try (Listing<FsNode> ls = listEntries()) {
                for (FsNode f : ls) {
                    if (f.isDirectory()) {
                        // The cast gives access to the child's private walkChildren.
                        VolumeFolder folder = (VolumeFolder) FsNode.toDirectory(f);
                        VisitResult r = visitor.visitFolder(folder);
                        // SKIP means no descent and no postVisitFolder for this child.
                        if (r == VisitResult.SKIP) {
                            // Skip this one and carry on.
                            continue;
                        }
                        // TERMINATE returns from this level of the walk only.
                        if (r == VisitResult.TERMINATE) {
                            // Abort the traversal.
                            return;
                        }
                        // An IOException escaping the nested walk goes to visitError. TERMINATE
                        // from there ends this level; any other result continues with
                        // postVisitFolder.
                        try {
                            folder.walkChildren(visitor);
                        } catch (Exception e) {
                            if (!(e instanceof IOException)) {
                                throw e;
                            }
                            if (visitor.visitError((IOException) e) == VisitResult.TERMINATE) {
                                return;
                            }
                        }
                        if (visitor.postVisitFolder(folder) == VisitResult.TERMINATE) {
                            return;
                        }
                    } else {
                        if (visitor.visitFile(FsNode.toFile(f)) == VisitResult.TERMINATE) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure to open or iterate the listing goes to visitError, whose result is ignored
            // because this folder's walk is over anyway. Non-IO exceptions propagate.
            if (!(e instanceof IOException)) {
                throw e;
            }
            visitor.visitError((IOException) e);
        }
    }

    @Override
    public void delete3() {
        // Same as delete: the volume removes this path.
        delete();
    }

    @Override
    public void create() {
        this.volume.createFolder(path);
    }

    @Override
    public FsNode resolveEntry(FsPath p) {
        // A null path fails with IllegalArgumentException.
        Preconditions.checkArgument(p != null);
        FsPath toResolve = FsPath.concat(path, p);
        if (!volume.exists(toResolve)) {
            return null;
        }
        // Anything that exists but that the volume does not report as a folder is wrapped as a
        // file.
        if (volume.isFolder(toResolve)) {
            return new VolumeFolder(volume, toResolve);
        }
        return new VolumeFile(volume, toResolve);
    }

    @Override
    public Folder resolveFolderPath(FsPath p) {
        return new VolumeFolder(volume, FsPath.concat(path, p));
    }

    @Override
    public RegularFile resolveFile(FsPath p) {
        return new VolumeFile(volume, FsPath.concat(path, p));
    }

    @Override
    public Listing<FsNode> listEntries() {
        // The returned Listing is closeable, and callers in this package close it after use.
        return volume.listChildren(path);
    }

    @Override
    public Listing<FsNode> filterEntries(Predicate<? super FsNode> filter) {
        return volume.listChildren(path, filter);
    }

    @Override
    public Listing<RegularFile> listFiles() {
        return volume.listFiles(path);
    }

    @Override
    public Listing<RegularFile> filterFiles(Predicate<? super RegularFile> filter) {
        return volume.listFiles(path, filter);
    }

    @Override
    public Listing<Folder> listSubfolders() {
        return volume.listSubfolders(path);
    }

    @Override
    public Listing<Folder> filterSubfolders(Predicate<? super Folder> filter) {
        return volume.listSubfolders(path, filter);
    }

    @Override
    public Folder getParent() {
        // Unlike AbstractEntry.getParent, a path with no parent, such as the root, yields null
        // instead of a wrapper.
        if (path.getParent() == null) {
            return null;
        }
        return new VolumeFolder(volume, path.getParent());
    }
}
