/*
 * Toggles the loop playback property, and when that turns looping on it also switches auto-advance
 * off.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.PlaybackSettings;

import java.awt.event.ActionEvent;

class ClearOtherFlagMenuItem extends BooleanPropertyToggleAction {
    private final PlaybackSettings flags;

    public ClearOtherFlagMenuItem(String text, PlaybackSettings flags) {
        super(text, flags.loopProperty());
        this.flags = flags;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The superclass flips the property first, so the check below sees the new value.
        super.actionPerformed(e);
        if (flags.isLoop()) {
            flags.setAutoAdvance(false);
        }
    }
}
