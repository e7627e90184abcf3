package de.lanteno.mediatool.browse;

import de.lanteno.media.player.ColorChannel;

/**
 * Listener registered at a {@link ColorPanelView}.
 *
 * @see de.lanteno.mediatool.browse.ColorPanelView
 * @see ColorPanelPresenter
 */
public interface ColorChangeListener {
    /**
     * Receives the mode flag and the changed channels; the varargs may be empty.
     */
    void onColorChange(boolean reactiveMode, ColorChannel... changed);
}
