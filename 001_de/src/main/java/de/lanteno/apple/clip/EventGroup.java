package de.lanteno.apple.clip;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of an FCPXML library: a named group of clips in document order.
 */
public class EventGroup {

    private final FcpxProject project;
    private final String name;
    private final List<FcpxmlAssetClip> clips = new ArrayList<>();

    public EventGroup(FcpxProject project, String name) {
        this.project = project;
        this.name = name;
    }

    public FcpxProject getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public void addClip(FcpxmlAssetClip clip) {
        clips.add(clip);
    }

    public List<FcpxmlAssetClip> getClips() {
        return new ArrayList<>(clips);
    }
}
