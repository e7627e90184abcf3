package de.lanteno.media.player;

/**
 * Something that can be paused and resumed through a single flag.
 */
public interface Pausable {

    public void setPaused(boolean paused);

    public boolean isPaused();
}
