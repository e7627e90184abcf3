/*
 * Top of a clip library: a flat list of clips plus a set of root bins, each heading a bin tree.
 * findOrCreateBinByPath walks a sequence of names and creates any missing bin at each level.
 * makeUniqueName checks candidates against the ids of library clips and of clips in every bin.
 */
package de.lanteno.apple.fcp.library;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.TextUtils;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Library2 {

    private final Set<Bin> rootBins = new HashSet<>();

    private final List<MediaClip> clips = new ArrayList<>();

    public List<MediaClip> getClips() {
        // Returns a copy, so changes to the result leave the library untouched.
        return new ArrayList<>(clips);
    }

    public boolean addClip(@Nonnull MediaClip clip) {
        // The list accepts the same clip twice, and ids are not checked here.
        return this.clips.add(clip);
    }

    public Set<Bin> getRootBins() {
        return Collections.unmodifiableSet(rootBins);
    }

    public Bin findOrCreateRootBin(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "bin name cannot be null or empty");
        final Bin bin = rootBins.stream().filter(b -> b.getName().equals(name)).findFirst().orElse(new Bin(name));
        addRootBin(bin);
        return bin;
    }

    /**
     * For example, names A then B return bin B under root A, creating either one if absent. An
     * empty iterator fails the precondition.
     */
    public Bin findOrCreateBinByPath(Iterator<String> names) {
        Preconditions.checkArgument(names.hasNext(), "Path iterator has to contain elements");
        Bin bin = findOrCreateRootBin(names.next());
        while (names.hasNext()) {
            bin = bin.findOrCreateBin(names.next());
        }
        return bin;
    }

    boolean addRootBin(@Nonnull Bin bin) {
        return rootBins.add(bin);
    }

    private Set<String> collectClipNames() {
        final Set<String> names = Sets.newHashSet();
        clips.stream().map(MediaClip::getId).forEach(names::add);
        rootBins.stream().map(Bin::collectClipNames).forEach(names::addAll);
        return Collections.unmodifiableSet(names);
    }

    String makeUniqueName(String name) {
        // The set of ids is rebuilt on each predicate call, so the cost grows with candidates
        // times clips.
        return TextUtils.makeUnique(name, s -> !this.collectClipNames().contains(s));
    }
}
