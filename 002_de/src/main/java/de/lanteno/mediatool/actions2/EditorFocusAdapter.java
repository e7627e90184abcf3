/*
 * Focus listener on the position slider's time editor that commits the entered time as a seek once
 * the editor loses focus.
 */
package de.lanteno.mediatool.actions2;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import de.lanteno.media.player.PlayerState;

class EditorFocusAdapter extends FocusAdapter {

	final PositionSlider slider;
	final PlayerToolbar host;
	
	EditorFocusAdapter(final PositionSlider slider, final PlayerToolbar host) {
		super();
		this.slider = slider;
		this.host = host;
	}

    @Override
    public void focusLost(final FocusEvent e) {
        // Skips the commit after the player is disposed, because commitEdit seeks through the same
        // controller.
        if (slider.host.controller.getState() != PlayerState.DISPOSED) {
            slider.commitEdit();
        }
    }

}
