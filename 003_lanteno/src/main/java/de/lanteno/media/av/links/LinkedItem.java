/*
 * Chains a sequence of entries into a doubly linked list of nodes, each wrapping one entry and
 * tagged with whether the chain is a concatenation or a combination. combine and concat both go
 * through link, which returns the head node typed as a plain Entry, so callers reach the chain by
 * casting back or by iterating. Each overridden Entry method on a node forwards to that node's own
 * wrapped entry, so the head behaves as its first entry alone for size, streams, name and the
 * rest. A wrapped entry may itself be a chain head, which getNestedLink exposes for nested
 * structures.
 */
package de.lanteno.media.av.links;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.content.Folder;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import jakarta.annotation.Nonnull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.Iterator;

public class LinkedItem implements Entry, Iterable<LinkedItem> {
    public enum LinkType {
        CONCAT,
        COMBINE
    }

    /**
     * Same value on every node of one chain, set by link from the operation chosen.
     */
    private LinkType linkType;
    private Entry item;

    /**
     * first points to the head on every node, while last is set on the head only, so getLast
     * returns null from any later node.
     */
    private LinkedItem first;
    private LinkedItem previous;
    private LinkedItem next;
    private LinkedItem last;

    private LinkedItem(LinkType linkType, Entry item) {
        this.linkType = linkType;
        this.item = item;
    }

    public static Entry combine(Iterable<Entry> items) {
        return link(LinkType.COMBINE, items);
    }

    public static Entry concat(Iterable<Entry> items) {
        return link(LinkType.CONCAT, items);
    }

    /**
     * Walks items once, appending each new node after prev and stamping it with the head. For
     * entries A, B, C: A is head, A.next is B, B.previous is A, B.next is C, C.previous is B, and
     * A.last is C. An empty iterable leaves head null, so the check below throws
     * NullPointerException.
     */
    private static Entry link(LinkType linkType, Iterable<Entry> items) {
        LinkedItem head = null;
        LinkedItem prev = null;

        for (Entry entry : items) {
            LinkedItem node = new LinkedItem(linkType, entry);

            if (head == null) {
                head = node;
            }

            node.first = head;

            if (prev != null) {
                node.previous = prev;
                prev.next = node;
            }

            prev = node;
        }

        Preconditions.checkNotNull(head);
        // Set after the loop because the tail is known only once items are exhausted.
        head.last = prev;

        return head;
    }

    /**
     * Returns the wrapped entry when it is itself a LinkedItem, such as a chain passed as an
     * element into another link call, and null otherwise.
     */
    public LinkedItem getNestedLink() {
        return item instanceof LinkedItem ? (LinkedItem) item : null;
    }

    @Nonnull
    @Override
    public Iterator<LinkedItem> iterator() {
        // Iteration starts at this node and follows next until null, so from a middle node it
        // yields that node and its successors, never earlier ones.
        return new AbstractIterator<LinkedItem>() {

            LinkedItem current = LinkedItem.this;

            protected LinkedItem advance() {
                if (current == null) {
                    return endOfData();
                }

                LinkedItem result = current;
                current = current.next;

                return result;
            }

            @Override
            protected LinkedItem computeNext() {
                return advance();
            }
        };
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public LinkedItem getFirst() {
        return first;
    }

    public LinkedItem getPrevious() {
        return previous;
    }

    public LinkedItem getNext() {
        return next;
    }

    public LinkedItem getLast() {
        return last;
    }

    @Override
    public long getSize() {
        // Size of the wrapped entry alone, not a total over the chain.
        return item.getSize();
    }

    @Override
    public MimeType getMimeType() {
        return item.getMimeType();
    }

    @Override
    public InputStream openStream() {
        return item.openStream();
    }

    @Override
    public ReadableByteChannel openChannel() {
        return item.openChannel();
    }

    @Override
    public OutputStream openStream(OutputSink.OpenOption... options) {
        return item.openStream(options);
    }

    @Override
    public WritableByteChannel openChannel(OutputSink.OpenOption... options) {
        return item.openChannel(options);
    }

    @Override
    public boolean isFolder() {
        return item.isFolder();
    }

    @Override
    public boolean isFile() {
        return item.isFile();
    }

    @Override
    public Path2 getPath() {
        return item.getPath();
    }

    @Override
    public boolean isRegularFile() {
        return item.isRegularFile();
    }

    @Override
    public boolean isSymbolicLink() {
        return item.isSymbolicLink();
    }

    @Override
    public boolean exists() {
        return item.exists();
    }

    @Override
    public boolean isDirectory() {
        return item.isDirectory();
    }

    @Override
    public void validate() {
        item.validate();
    }

    @Override
    public void delete() {
        item.delete();
    }

    @Override
    public boolean isHidden() {
        return item.isHidden();
    }

    @Override
    public Folder getParent() {
        return item.getParent();
    }

    @Override
    public Volume getProvider() {
        return item.getProvider();
    }

    @Override
    public Date getLastModified() {
        return item.getLastModified();
    }

    @Override
    public Date getCreationTime() {
        return item.getCreationTime();
    }

    @Override
    public URI toUri() {
        return item.toUri();
    }

    @Override
    public URI getUri() {
        return item.getUri();
    }

    @Override
    public <T> T adapt(Class<T> type) {
        return item.adapt(type);
    }

    @Override
    public URL toUrl(String... paths) {
        return item.toUrl(paths);
    }

    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        return item.getService(serviceType);
    }

    @Override
    public void copyTo(FileObject target, FileObject.CopyOption... options) {
        item.copyTo(target, options);
    }

    @Override
    public String toString() {
        return "LinkedItem{" +
                "linkType=" + linkType +
                ", item=" + item.getName() +
                '}';
    }
}
