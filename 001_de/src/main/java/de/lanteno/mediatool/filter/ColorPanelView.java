/*
 * View that accepts frame converters and playback state listeners.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.player.ColorConverter;

public interface ColorPanelView {

    void addListener(PlaybackStateListener listener);

    void onFrame(ColorConverter conv);
}
