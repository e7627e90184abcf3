package de.lanteno.media.player;

/**
 * Looping and muting flags for playback, each with a setter and a getter.
 */
public interface PlaybackFlags {

    public void setLooping(boolean looping);

    public boolean isLooping();

    public void setMuted2(boolean muted);

    public boolean isMuted2();
}
