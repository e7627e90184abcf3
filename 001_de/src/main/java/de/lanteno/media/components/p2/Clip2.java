/*
 * Clip record with a fixed id and title and a settable track, index, enabled flag and owning
 * Binding2. Index starts at 0 and enabled at false until their setters run; track and owner stay
 * null until set.
 */
package de.lanteno.media.components.p2;

public class Clip2 {
    private String id;

    private String title;

    private Track track;

    private int index = 0;

    private boolean enabled = false;

    private Binding2 owner;

    public Clip2(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Track getTrack() {
        return track;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setOwner(Binding2 owner) {
        this.owner = owner;
    }

    public Binding2 getOwner() {
        return owner;
    }

}
