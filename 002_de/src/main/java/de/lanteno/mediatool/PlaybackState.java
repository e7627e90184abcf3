/*
 * Window placement extended with playback state: whether the state was restored, and a start
 * position in ticks that is -1 while unset.
 */
package de.lanteno.mediatool;

public class PlaybackState extends WindowPlacement {

    public static final double UNSET_POSITION = -1;

    private boolean restored;
    /**
     * Defaults to -1, the unset value PlayerDialogService checks before seeking.
     */
    private long position = -1;

    public boolean isRestored() {
        return restored;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

}
