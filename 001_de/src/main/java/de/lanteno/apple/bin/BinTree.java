/*
 * Bin root that keeps top-level items in a list and top-level folders in a set, and builds folder
 * paths on demand. resolvePath finds or creates the first segment among the root folders and each
 * later segment as a child, and makeUnique tests candidate ids against every item id in the list
 * and in the whole folder tree.
 */
package de.lanteno.apple.bin;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.LineSeparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class BinTree {

    private final Set<BinFolder> folders = new HashSet<>();

    private final List<MediaItem> items = new ArrayList<>();

    public List<MediaItem> getItems() {
        // Returns a copy, so changes to the list must go through addItem.
        return new ArrayList<>(this.items);
    }

    public boolean addItem(@Nonnull final MediaItem item) {
        return this.items.add(item);
    }

    public Set<BinFolder> getFolders() {
        return Collections.unmodifiableSet(this.folders);
    }

    public BinFolder getOrCreateFolder(final String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "bin name cannot be null or empty");
        final BinFolder node = this.folders.stream().filter(folder -> folder.getName().equals(name)).findFirst().orElse(new BinFolder(name));
        addFolder(node);
        return node;
    }

    public BinFolder resolvePath(final Iterator<String> iterator) {
        // An empty path throws IllegalArgumentException; e.g. a, b returns folder b under
        // top-level folder a, creating either one if it is absent.
        Preconditions.checkArgument(iterator.hasNext(), "Path iterator has to contain elements");
        BinFolder current = getOrCreateFolder(iterator.next());
        while (iterator.hasNext()) {
            current = current.getOrCreateChild(iterator.next());
        }
        return current;
    }

    boolean addFolder(@Nonnull final BinFolder folder) {
        return this.folders.add(folder);
    }

    private Set<String> collectItemNames() {
        final HashSet<String> names = Sets.newHashSet();
        this.items.stream().map(MediaItem::getId).forEach(names::add);
        this.folders.stream().map(BinFolder::collectNames).forEach(names::addAll);
        return Collections.unmodifiableSet(names);
    }

    // Derives a name not yet used by any item in the tree
    String makeUnique(final String name) {
        // The predicate rebuilds the full id set for each candidate it is asked about.
        return LineSeparators.findAvailable(name, candidate -> !collectItemNames().contains(candidate));
    }
}
