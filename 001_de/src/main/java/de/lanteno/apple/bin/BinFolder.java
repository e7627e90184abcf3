/*
 * Nodes of a named folder tree that holds media items: each folder keeps its items and child
 * folders in hash sets, and folders compare by name alone, so a set never holds two children with
 * the same name. getOrCreateChild relies on that to reuse an existing child or attach a new one,
 * and collectNames walks the tree recursively to gather the ids of every item below.
 */
package de.lanteno.apple.bin;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.Named2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BinFolder implements Named2 {

    private final String name;

    private final Set<MediaItem> files;

    private final Set<BinFolder> children;

    /**
     * Both callers that create folders, getOrCreateChild and BinTree.getOrCreateFolder, reject a
     * null or empty name first, which equals and hashCode need because they call methods on name.
     */
    BinFolder(final String name) {
        this.name = name;
        this.files = Sets.newHashSet();
        this.children = Sets.newHashSet();
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Set<MediaItem> getFiles() {
        return Collections.unmodifiableSet(this.files);
    }

    /**
     * MediaItem defines no equals, so only adding the same instance twice returns false.
     */
    public boolean addFile(final MediaItem file) {
        return this.files.add(file);
    }

    public Set<BinFolder> getChildren() {
        return Collections.unmodifiableSet(this.children);
    }

    BinFolder getOrCreateChild(final String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "bin name cannot be null or empty");
        final BinFolder child = this.children.stream().filter(node -> node.getName().equals(name)).findFirst().orElse(new BinFolder(name));
        // the set ignores a child that is already attached
        attachChild(child);
        return child;
    }

    boolean attachChild(final BinFolder child) {
        return this.children.add(child);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final BinFolder other = (BinFolder) o;
        return this.name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    // Names of all items in this folder and its subfolders
    Set<String> collectNames() {
        final HashSet<String> names = Sets.newHashSet();
        // Collects getId values, not display names; e.g. items a and b plus a child folder holding
        // c give {a, b, c}.
        this.files.stream().map(MediaItem::getId).forEach(names::add);
        this.children.stream().map(BinFolder::collectNames).forEach(names::addAll);
        return Collections.unmodifiableSet(names);
    }
}
