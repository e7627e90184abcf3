/*
 * Callback that receives an enabled flag together with any number of color channels.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.player.ColorChannel;

public interface PlaybackStateListener {
    void onStateChanged(boolean enabled, ColorChannel... channels);
}
