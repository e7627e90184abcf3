package de.lanteno.apple.clip;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Collects the clips, effects and markers of one library of a given kind. Each set keeps insertion
 * order and drops duplicates.
 */
public class Library2 {

    private FcpxProject source;

    private final LibraryKind kind;

    private final String name;

    private final Set<FcpxmlAssetClip> clips = Sets.newLinkedHashSet();

    private final Set<AssetResource> effects = Sets.newLinkedHashSet();

    private final Set<FcpxmlAssetClip> markers = Sets.newLinkedHashSet();

    public Library2(final FcpxProject source, final LibraryKind kind, final String name) {
        // Source, kind and name are required; a null fails here with NullPointerException.
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(kind);
        Preconditions.checkNotNull(name);

        this.source = source;
        this.kind = kind;
        this.name = name;
    }

    public FcpxProject getSource() {
        return source;
    }

    public LibraryKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public void addClip(final FcpxmlAssetClip clip) {
        this.clips.add(clip);
    }

    public void addEffect(final AssetResource effect) {
        this.effects.add(effect);
    }

    public void addMarker(final FcpxmlAssetClip marker) {
        this.markers.add(marker);
    }

    /**
     * Getters return copies, so callers cannot change the library's contents through them.
     */
    public Set<FcpxmlAssetClip> getClips() {
        return Sets.newLinkedHashSet(this.clips);
    }

    public Set<AssetResource> getEffects() {
        return Sets.newLinkedHashSet(this.effects);
    }

    public Set<FcpxmlAssetClip> getMarkers() {
        return Sets.newLinkedHashSet(this.markers);
    }
}
