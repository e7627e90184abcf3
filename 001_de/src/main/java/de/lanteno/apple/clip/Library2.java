/*
 * Named project or event that gathers clips, effect sources and markers for one source project.
 * Each of the three sets keeps insertion order and drops duplicates by element equality, and the
 * getters return fresh copies, so changes go only through the add methods.
 */
package de.lanteno.apple.clip;

import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.fcpxml.MediaSource;
import de.lanteno.apple.fcpxml.Project;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public class Library2 {

    private Project source;

    private final LibraryKind kind;

    private final String name;

    private final Set<Clip> clips = Sets.newLinkedHashSet();

    private final Set<MediaSource> effects = Sets.newLinkedHashSet();

    private final Set<Clip> markers = Sets.newLinkedHashSet();

    /**
     * Source, kind and name must be non-null, or NullPointerException is thrown before any field
     * is set.
     */
    public Library2(final Project source, final LibraryKind kind, final String name) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(kind);
        Preconditions.checkNotNull(name);

        this.source = source;
        this.kind = kind;
        this.name = name;
    }

    public Project getSource() {
        return source;
    }

    public LibraryKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public void addClip(final Clip clip) {
        this.clips.add(clip);
    }

    public void addEffect(final MediaSource effect) {
        this.effects.add(effect);
    }

    /**
     * Markers are stored as Clip objects in their own set, kept apart from getClips.
     */
    public void addMarker(final Clip marker) {
        this.markers.add(marker);
    }

    public Set<Clip> getClips() {
        return Sets.newLinkedHashSet(this.clips);
    }

    public Set<MediaSource> getEffects() {
        return Sets.newLinkedHashSet(this.effects);
    }

    public Set<Clip> getMarkers() {
        return Sets.newLinkedHashSet(this.markers);
    }
}
