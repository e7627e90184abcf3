package de.lanteno.media.player;

/**
 * Horizontal and vertical flip flags for the rendered picture, each with a setter and a getter.
 */
public interface PlaybackFlags {

    public void setFlipHorizontal(boolean flipHorizontal);

    public boolean isFlipHorizontal();

    public void setFlipVertical(boolean flipVertical);

    public boolean isFlipVertical();
}
