package de.lanteno.media.player;

/**
 * A single on/off flag; the GL video renderer uses it to switch zebra painting.
 */
public interface Pausable {

    public void setZebraEnabled(boolean zebraEnabled);

    public boolean isZebraEnabled();
}
