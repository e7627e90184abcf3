/*
 * Holds a single flag telling whether a media asset can be played.
 */
package de.lanteno.media.components.metadata2;

public class PlayableMetadata {

    private boolean playable;

    public PlayableMetadata(boolean playable) {
        this.playable = playable;
    }

    public boolean getPlayable() {
        return this.playable;
    }
}
