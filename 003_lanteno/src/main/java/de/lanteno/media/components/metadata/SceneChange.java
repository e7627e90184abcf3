/*
 * Wraps the timestamp of one detected scene change; two instances are equal when their frame times
 * are equal.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.av.time.RationalTime;

public class SceneChange {

    private RationalTime frame;

    public SceneChange(RationalTime frame) {
        this.frame = frame;
    }

    public RationalTime getFrame() {
        return frame;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SceneChange)) {
            return false;
        }
        SceneChange other = (SceneChange)obj;
        // Throws NullPointerException when this frame is null.
        return this.frame.equals(other.frame);
    }
}
