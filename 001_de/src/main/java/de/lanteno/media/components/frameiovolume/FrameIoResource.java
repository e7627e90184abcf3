/*
 * Provides the shared Folder behaviour for Frame.io nodes that can hold children, such as projects
 * and folders. WrappedResource.getPath builds paths from resource ids, and lookups and folder
 * creation go through the FrameIoVolume using those absolute id paths. Concrete subclasses supply
 * the entry and subfolder listings. The all-entries and all-files variants here call filterEntries
 * and filterFiles with an always-true predicate.
 */
package de.lanteno.media.components.frameiovolume;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Visitor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public abstract class FrameIoResource<T> extends WrappedResource<T> implements Folder {

    FrameIoResource(T resource, FrameIoVolume volume, Folder parent) {
        super(resource, volume, parent);
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    /**
     * Asks the volume to create a folder at this node's own id-based path.
     */
    @Override
    public void create() {
        volume.createFolder(getPath());
    }

    @Override
    public Folder resolveFolder(String... strings) {
        return resolveFolderPath(FsPath.of(strings));
    }

    @Override
    public Folder resolveFolderPath(FsPath path) {
        // Appends the relative path to this folder's id-based path, so its segments must be
        // resource ids. For example, a folder at /p1 resolving a7 looks up /p1/a7.
        final FsPath absoluteChildPath = getPath().resolve(path);
        try {
            FsNode child = volume.findEntry(absoluteChildPath);
            // A missing entry is created as a folder and looked up again. If it is still not
            // found, or the entry is not a Folder, the method returns null rather than throwing.
            if (child == null) {
                volume.createFolder(absoluteChildPath);
                child = volume.findEntry(absoluteChildPath);
            }
            if (!(child instanceof Folder)) {
                return null;
            } else {
                return (Folder) child;
            }
        } catch (Exception e) {
            throw new ResourceException("Unable to obtain resource for path " + absoluteChildPath, e);
        }
    }

    @Override
    public RegularFile resolveFile(String... strings) {
        return resolveFile(FsPath.of(strings));
    }

    @Override
    public RegularFile resolveFile(FsPath path) {
        final FsPath absoluteChildPath = getPath().resolve(path);
        try {
            // Unlike resolveFolderPath, nothing is created here. A missing entry yields null, and
            // an entry that is not a FrameIoFile fails the cast, which the catch wraps in a
            // ResourceException.
            return (FrameIoFile) volume.findEntry(absoluteChildPath);
        } catch (Exception e) {
            throw new ResourceException("Unable to obtain resource for path " + absoluteChildPath, e);
        }
    }

    @Override
    @SneakyThrows
    public FsNode resolveEntry(String... strings) {
        throw new UnsupportedEncodingException();
    }

    @Override
    public FsNode resolveEntry(FsPath path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Listing<FsNode> listEntries() {
        return filterEntries(Predicates.alwaysTrue());
    }

    @Override
    public Listing<FsNode> filterEntries(Predicate<? super FsNode> predicate) {
        List<FsNode> fsNodes = listEntries().stream().filter(predicate::apply).collect(Collectors.toList());
        return () -> fsNodes.iterator();
    }

    @Override
    public Listing<RegularFile> listFiles() {
        return filterFiles(Predicates.alwaysTrue());
    }

    @Override
    public Listing<RegularFile> filterFiles(Predicate<? super RegularFile> predicate) {
        // Keeps the entries whose isFile is true and converts each with volume.toFile. Only then
        // is the caller's predicate applied, to the RegularFile.
        final List<RegularFile> regularFiles = filterEntries(fsNode -> fsNode.isFile())
                .stream()
                .map(volume::toFile)
                .filter(predicate::apply)
                .collect(Collectors.toList());
        return () -> regularFiles.iterator();
    }

    @Override
    public Listing<Folder> listSubfolders() {
        return filterSubfolders(Predicates.alwaysTrue());
    }

    @Override
    public Listing<Folder> filterSubfolders(Predicate<? super Folder> predicate) {
        final List<Folder> folders = listSubfolders().stream().filter(predicate::apply).collect(Collectors.toList());
        return () -> folders.iterator();
    }

    @Override
    public void accept(Visitor visitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete3() {
        delete();
    }

}
