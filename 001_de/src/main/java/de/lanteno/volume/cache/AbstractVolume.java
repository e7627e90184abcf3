/*
 * Base for volumes whose entries are thin VolumeFile and VolumeFolder wrappers that hold only this
 * volume and a path. Every query or operation on an entry calls one of the protected path-level
 * methods here, and most of these are abstract for subclasses to implement. The class also keeps
 * the volume's name, a read-only flag fixed at construction and an ordered list of metadata
 * providers, which entries consult through getMetaDataProvider. URIs are built as the volume
 * scheme, then the name, then the path, and resolve maps such a URI back to an entry through the
 * root folder.
 */
package de.lanteno.volume.cache;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.base.TextUtils;
import de.lanteno.content.DirectoryWatcher;
import de.lanteno.content.Folder;
import de.lanteno.content.FsFilters;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVolume implements Volume {
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private boolean readOnly = false;
    private String name;

    /**
     * Copy-on-write, so getMetaDataProvider can iterate while providers are added or removed from
     * other threads. Registration order matters because lookups search from the newest end.
     */
    private List<MetaDataProvider> metaDataProviders = new CopyOnWriteArrayList<MetaDataProvider>();

    protected AbstractVolume() {
        super();
    }

    protected AbstractVolume(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public final Folder getRoot() {
        // A new wrapper is made on each call, but wrappers compare equal by volume and path, so
        // any two roots are interchangeable.
        return new VolumeFolder(this, FsPath.of("/"));
    }

    // Implementation methods

    protected abstract void createFolder(FsPath p);

    protected abstract void createFile(FsPath p);

    protected abstract boolean exists(FsPath p);

    protected abstract boolean isReadable(FsPath p);

    protected abstract boolean isWritable(FsPath p);

    protected abstract boolean isExecutable(FsPath p);

    protected abstract boolean isFolder(FsPath p);

    protected abstract boolean isFile(FsPath p);

    /**
     * Wraps the given entry as a file of its volume.
     */
    public RegularFile toFile(FsNode n) {
        // Uses the node's own file system, not this volume, and that file system must be an
        // AbstractVolume or the cast fails. Whether the node is really a file is not checked.
        if (n == null) {
            return null;
        }
        return new VolumeFile((AbstractVolume) n.getFileSystem(), n.getPath());
    }

    /**
     * Wraps the given entry as a folder of its volume.
     */
    public Folder toFolder(FsNode n) {
        if (n == null) {
            return null;
        }
        return new VolumeFolder((AbstractVolume) n.getFileSystem(), n.getPath());
    }

    protected Listing<FsNode> listChildren(FsPath dir) {
        return listChildren(dir, Predicates.<FsNode>alwaysTrue());
    }

    protected abstract Listing<FsNode> listChildren(FsPath dir, Predicate<? super FsNode> filter);

    protected Listing<Folder> listSubfolders(FsPath dir) {
        return listSubfolders(dir, Predicates.<Folder>alwaysTrue());
    }

    protected Listing<Folder> listSubfolders(FsPath dir, Predicate<? super Folder> filter) {
        // The subclass first narrows children with FsFilters.directories(), then each child is
        // converted with FsNode.toDirectory. Only after that is the caller's filter applied, so
        // the filter sees Folder objects.
        return Listing.filter(
                Listing.transform(listChildren(dir, FsFilters.directories()), new Function<FsNode, Folder>() {
                    @Override
                    public Folder apply(FsNode input) {
                        return FsNode.toDirectory(input);
                    }
                }), filter);
    }

    protected Listing<RegularFile> listFiles(FsPath dir) {
        return listFiles(dir, Predicates.<RegularFile>alwaysTrue());
    }

    protected Listing<RegularFile> listFiles(FsPath dir, Predicate<? super RegularFile> filter) {
        // Same pipeline as listSubfolders, but with FsFilters.files() and FsNode.toFile.
        return Listing.filter(Listing.transform(listChildren(dir, FsFilters.files()), new Function<FsNode, RegularFile>() {
            @Override
            public RegularFile apply(FsNode input) {
                return FsNode.toFile(input);
            }
        }), filter);
    }

    protected abstract void delete(FsPath fsPath);

    protected abstract void truncate(FsPath fsPath);

    protected boolean supportsMetaData(FsPath f) {
        // The default throws, and AbstractEntry.supportsMetaData calls straight through to it, so
        // a subclass must override this for that call to succeed.
        throw new UnsupportedOperationException();
    }

    protected abstract void moveTo(FsPath fromPath, FsNode n, MoveOption... options);

    /**
     * Entries whose name starts with a dot are hidden; a volume may know better.
     */
    protected boolean isHidden(FsPath p) {
        return p.getFileName().startsWith(".");
    }

    protected abstract InputStream openInputStream(FsPath f);

    protected abstract OutputStream openOutputStream(FsPath f, WriteOption... options);

    protected abstract ReadableByteChannel openReadChannel(FsPath f);

    protected abstract WritableByteChannel openWriteChannel(FsPath f, WriteOption... options);

    protected URI buildUri(FsPath p) {
        try {
            // The path's string form is appended directly after the name: name "photos" and a path
            // printing as "/a" give "volume:photos/a", and a null name becomes the text "null". A
            // syntax error surfaces as an unchecked IllegalStateException.
            return new URI("volume:" + name + p);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public FsNode resolve(URI uri) {
        // A URI outside this volume yields null, judged by a plain string prefix test against the
        // root's URI. Otherwise the root's scheme-specific part is stripped and the rest is
        // resolved from the root, which also yields null when nothing exists there.
        Preconditions.checkNotNull(uri);
        Folder f = this.getRoot();
        URI fu = f.toUri();
        if (!uri.toString().startsWith(fu.toString())) {
            return null;
        }
        String resolved = TextUtils.removePrefix(uri.getSchemeSpecificPart(),
                fu.getSchemeSpecificPart());
        return f.resolveEntry(resolved);
    }

    protected abstract URL toUrl(FsPath fsPath, String... strings);

    protected boolean belongsTo(FsPath p, FsNode n) {
        // True only when the node lives on this same volume at exactly this path.
        return n.getFileSystem().equals(this) && p.equals(n.getPath());
    }

    @Override
    public DirectoryWatcher newChangeTracker() {
        return new VolumeChangeTracker();
    }

    @Override
    public void addMetaDataProvider(MetaDataProvider mdp) {
        // Duplicates, judged by equals, are only logged, so a provider is never listed twice.
        if (!metaDataProviders.contains(mdp)) {
            metaDataProviders.add(mdp);
        } else {
            logger.warn("meta data provider " + mdp + " already registered with volume " + this);
        }
    }

    @Override
    public void removeMetaDataProvider(MetaDataProvider mdp) {
        metaDataProviders.remove(mdp);
    }

    public MetaDataProvider getMetaDataProvider(Class<?> cls) {
        // Walks backwards from the last registered provider, so the newest provider supporting the
        // exact class wins. For example, registering A then B, both for FileAttributes2, returns
        // B. Null means nothing matched, and AbstractEntry.adaptTo turns that into
        // MetaDataMissingException.
        for (ListIterator<MetaDataProvider> i = metaDataProviders.listIterator(metaDataProviders.size()); i.hasPrevious(); ) {
            MetaDataProvider mdp = i.previous();
            for (Class t : mdp.getSupportedTypes()) {
                if (cls.equals(t)) {
                    return mdp;
                }
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    @SneakyThrows
    protected void checkWritable() {
        // The IOException is thrown through SneakyThrows although the method declares none, so
        // callers must catch Exception to see it.
        if (isReadOnly()) {
            throw new IOException("Volume is read only");
        }
    }
}
