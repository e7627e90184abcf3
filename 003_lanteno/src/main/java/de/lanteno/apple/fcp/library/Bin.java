/*
 * A named node in a tree of bins that holds clips and child bins. Library2 creates root bins and
 * calls findOrCreateBin to walk a path one level at a time. collectClipNames gathers the ids of
 * clips in this bin and every nested bin, which Library2 uses to keep generated clip ids unique.
 */
package de.lanteno.apple.fcp.library;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.Named2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Bin implements Named2 {

    private final String name;

    private final Set<MediaClip> clips;

    private final Set<Bin> bins;

    Bin(String name) {
        this.name = name;
        this.clips = Sets.newHashSet();
        this.bins = Sets.newHashSet();
    }

    @Override
    public String getName() {
        return name;
    }

    public Set<MediaClip> getClips() {
        return Collections.unmodifiableSet(clips);
    }

    public boolean addClip(MediaClip clip) {
        return clips.add(clip);
    }

    public Set<Bin> getBins() {
        return Collections.unmodifiableSet(bins);
    }

    Bin findOrCreateBin(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "bin name cannot be null or empty");
        // An existing child with an equal name is reused, otherwise a new bin is made. Calling
        // addBin on a reused child changes nothing, because equality is by name.
        final Bin bin = bins.stream().filter(b -> b.getName().equals(name)).findFirst().orElse(new Bin(name));
        addBin(bin);
        return bin;
    }

    boolean addBin(Bin bin) {
        return bins.add(bin);
    }

    /**
     * Equality and hash use only the name, so a set holds at most one child bin per name, whatever
     * its contents.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Bin bin = (Bin) o;

        return name.equals(bin.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    Set<String> collectClipNames() {
        final Set<String> names = Sets.newHashSet();
        clips.stream().map(MediaClip::getId).forEach(names::add);
        // Recursion goes as deep as the bin nesting. An id found in several bins appears once in
        // the result.
        bins.stream().map(Bin::collectClipNames).forEach(names::addAll);
        return Collections.unmodifiableSet(names);
    }
}
