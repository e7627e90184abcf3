package de.lanteno.mediatool.browse;

import de.lanteno.media.player.ChannelLayout;

/**
 * View interface for color panels.
 *
 * @see de.lanteno.mediatool.browse.ColorPanelPresenter
 */
public interface ColorPanelView {
    /**
     * Registers a {@link de.lanteno.mediatool.browse.ColorChangeListener}.
     *
     * @param l the listener
     */
    void addListener(ColorChangeListener l);

    /**
     * Hands over the channel data of a frame accepted from the player.
     *
     * @param layoutSnapshot channel data of the current frame
     *
     * @see de.lanteno.mediatool.browse.ColorPanelPresenter
     * @see #addListener(ColorChangeListener)
     */
    void handlePlayerEvent(ChannelLayout layoutSnapshot);
}
