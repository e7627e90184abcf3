/*
 * Records every clip added to a document in insertion order, together with a set of their ids, and
 * refuses a second clip with an id already present.
 */
package de.lanteno.apple.clip;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClipRegistry {

    private final List<Clip> clips = new ArrayList<>();

    private final Set<String> clipIds = new HashSet<>();

    public List<Clip> getClips() {
        // Returns a copy, so callers cannot add clips while bypassing the id check.
        return new ArrayList<>(clips);
    }

    public void addClip(Clip clip) {

        // record ID of used clip
        String id = clip.getId();
        Preconditions.checkArgument(! clipIds.contains(id), "clip ID already used in this document: " + id);

        clipIds.add(id);
        clips.add(clip);
    }

    public Set<String> getClipIds() {
        // Returns the live set, which ClipFactory reads when choosing new ids.
        return clipIds;
    }
}
