/*
 * Every factory goes through link, which returns null for no files, the single file unwrapped, or
 * a composite whose items are leaf MediaConcats wrapping each file. A leaf has a file and no
 * items; a composite has items and a null file, and no other state is mixed. Metadata goes through
 * getFile, which walks down the first items to a leaf. Size, existence and refresh visit every
 * item. Every write, delete and move throws UnsupportedOperationException.
 */
package de.lanteno.media.av.concat;

import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The essence files of one shot taken as one file: spanned files played one after the other
 * (CONCAT) or parallel layers played together (COMBINE). Each item is a MediaConcat too; a leaf
 * item holds one file, which may itself be a concatenation (getNested). Name, path, dates and type
 * are those of the first file; the size is the sum of all leaves, and reading a CONCAT reads its
 * items in order.
 */
public class MediaConcat implements RegularFile, Iterable<MediaConcat> {

    /**
     * Only openInputStream tells the two apart: CONCAT items are read end to end, while COMBINE is
     * refused.
     */
    public enum LinkType {
        CONCAT,
        COMBINE
    }

    /**
     * Null on a leaf.
     */
    private final LinkType linkType;
    /**
     * Empty on a leaf; a composite built by link has at least two items, so items.get(0) cannot
     * fail.
     */
    private final List<MediaConcat> items;
    /**
     * Null on a composite; whether it is null tells leaf from composite in every method below.
     */
    private final RegularFile file;

    private MediaConcat(LinkType linkType, List<? extends RegularFile> files) {
        this.linkType = linkType;
        this.file = null;
        List<MediaConcat> leaves = new ArrayList<>();
        for (RegularFile f : files) {
            // Even a file that is already a MediaConcat is wrapped as a leaf, where getNested
            // finds it.
            leaves.add(new MediaConcat(f));
        }
        this.items = Collections.unmodifiableList(leaves);
    }

    private MediaConcat(RegularFile file) {
        this.linkType = null;
        this.file = file;
        this.items = Collections.emptyList();
    }

    /**
     * Null for no files, the file itself for one.
     */
    public static RegularFile concatenate(List<? extends RegularFile> files) {
        return link(LinkType.CONCAT, files);
    }

    public static RegularFile combineLayers(List<? extends RegularFile> layers) {
        return link(LinkType.COMBINE, layers);
    }

    /**
     * The proxies of a clip, spanned like its essences.
     */
    public static RegularFile thumbnailOf(List<? extends RegularFile> proxies) {
        return concatenate(proxies);
    }

    /**
     * The largest of the files, or null for none.
     */
    public static RegularFile selectBest(List<? extends RegularFile> files) {
        // Ties keep the earlier file: sizes 10, 30, 30 give the second file.
        return files.stream().max(Comparator.comparingLong(RegularFile::getSize)).orElse(null);
    }

    private static RegularFile link(LinkType linkType, List<? extends RegularFile> files) {
        // Callers must handle null here.
        if (files.isEmpty()) {
            return null;
        }
        if (files.size() == 1) {
            // A single file comes back as it is, so the result need not be a MediaConcat.
            return files.get(0);
        }
        return new MediaConcat(linkType, files);
    }

    public LinkType getLinkType() {
        return linkType;
    }

    /**
     * The concatenation a leaf item holds, or null when it holds a plain file.
     */
    public MediaConcat getNested() {
        return file instanceof MediaConcat ? (MediaConcat) file : null;
    }

    /**
     * The plain file a leaf item holds; for a concatenation, its first file.
     */
    public RegularFile getFile() {
        // A composite recurses into its first item until it reaches a leaf.
        return file != null ? file : items.get(0).getFile();
    }

    @Override
    public Iterator<MediaConcat> iterator() {
        return items.iterator();
    }

    @Override
    public long getSize() {
        if (file != null) {
            return file.getSize();
        }
        long size = 0;
        // Recursive sum over layers too: leaves of 100 and 250 bytes give 350.
        for (MediaConcat item : items) {
            size += item.getSize();
        }
        return size;
    }

    @Override
    public InputStream openInputStream() {
        if (file != null) {
            return file.openInputStream();
        }
        if (linkType == LinkType.COMBINE) {
            // Layers play in parallel, so no single byte sequence exists.
            throw new UnsupportedOperationException("Layers of " + getName() + " are read one by one");
        }
        // SequenceInputStream asks for the next item's stream only when the current one is used
        // up, and closes each one it finishes.
        Iterator<MediaConcat> it = items.iterator();
        return new SequenceInputStream(new java.util.Enumeration<InputStream>() {
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public InputStream nextElement() {
                return it.next().openInputStream();
            }
        });
    }

    @Override
    public ReadableByteChannel openReadChannel() {
        // Goes through openInputStream, so a COMBINE throws here as well.
        return Channels.newChannel(openInputStream());
    }

    @Override
    public WritableByteChannel openWriteChannel(WriteOption... opts) {
        throw new UnsupportedOperationException(getName() + " is read only");
    }

    @Override
    public OutputStream openOutputStream(WriteOption... opts) {
        throw new UnsupportedOperationException(getName() + " is read only");
    }

    @Override
    public void refresh() {
        // Refreshes each item; only a leaf has a file of its own to refresh.
        for (MediaConcat item : items) {
            item.refresh();
        }
        if (file != null) {
            file.refresh();
        }
    }

    @Override
    public String getName() {
        // Name, path, folders, dates, type, URI and adaptTo all come from the first file.
        return getFile().getName();
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isFile() {
        return true;
    }

    @Override
    public FsPath getPath() {
        return getFile().getPath();
    }

    @Override
    public boolean exists() {
        if (file != null) {
            return file.exists();
        }
        // A composite exists only when every item exists.
        return items.stream().allMatch(MediaConcat::exists);
    }

    @Override
    public boolean isHidden() {
        return getFile().isHidden();
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public boolean canWrite() {
        // Always false, because isWritable is.
        return isWritable();
    }

    @Override
    public void delete() {
        throw new UnsupportedOperationException(getName() + " is read only");
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public void moveTo(FsNode target, MoveOption... options) {
        throw new UnsupportedOperationException(getName() + " is read only");
    }

    @Override
    public Folder getContainingFolder() {
        return getFile().getContainingFolder();
    }

    @Override
    public Folder getParent() {
        return getFile().getParent();
    }

    @Override
    public Volume getFileSystem() {
        return getFile().getFileSystem();
    }

    @Override
    public Date getCreationTime() {
        return getFile().getCreationTime();
    }

    @Override
    public Date getLastModifiedTime() {
        return getFile().getLastModifiedTime();
    }

    @Override
    public Date getLastModified() {
        return getFile().getLastModified();
    }

    @Override
    @SneakyThrows(IOException.class)
    public ContentType2 getType() {
        return getFile().getType();
    }

    @Override
    public URI toUri() {
        return getFile().toUri();
    }

    @Override
    public URL toUrl(String... parameters) {
        return getFile().toUrl(parameters);
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        return getFile().adaptTo(type);
    }
}
