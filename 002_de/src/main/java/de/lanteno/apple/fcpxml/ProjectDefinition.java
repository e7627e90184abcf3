/*
 * Describes a project or event by its config, kind and name, and collects formats, media sources
 * and markers. Each collection is a linked hash set, so items keep their insertion order and an
 * item equal to one already added is dropped.
 */
package de.lanteno.apple.fcpxml;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

public class ProjectDefinition {

    private Project config;

    private final ProjectKind kind;

    private final String name;

    /**
     * Equality here follows VideoFormat's equals and hashCode, so adding an equal entry twice
     * leaves one.
     */
    private final Set<VideoFormat> entries = Sets.newLinkedHashSet();

    private final Set<MediaSource> clips = Sets.newLinkedHashSet();

    private final Set<Marker> markers = Sets.newLinkedHashSet();

    public ProjectDefinition(Project config, ProjectKind kind, String name) {

        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(kind);
        Preconditions.checkNotNull(name);

        this.config = config;
        this.kind = kind;
        this.name = name;
    }

    public Project getConfig() {
        return config;
    }

    public ProjectKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public void addEntry(VideoFormat entry) {
        entries.add(entry);
    }

    public void addClip(MediaSource clip) {
        clips.add(clip);
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
    }

    public Set<VideoFormat> getEntries() {
        // Each getter returns a fresh copy, so changes to it do not reach the definition.
        return Sets.newLinkedHashSet(entries);
    }

    public Set<MediaSource> getClips() {
        return Sets.newLinkedHashSet(clips);
    }

    public Set<Marker> getMarkers() {
        return Sets.newLinkedHashSet(markers);
    }
}
