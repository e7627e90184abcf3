/*
 * Toggles the auto-advance playback property, and when that turns auto-advance on it also switches
 * looping off.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.PlaybackSettings;

import java.awt.event.ActionEvent;

class ClearFlagMenuItem extends BooleanPropertyToggleAction {
    private final PlaybackSettings flags;

    public ClearFlagMenuItem(String text, PlaybackSettings flags) {
        super(text, flags.autoAdvanceProperty());
        this.flags = flags;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The superclass flips the property first, so the check below sees the new value.
        super.actionPerformed(e);
        if (flags.isAutoAdvance()) {
            flags.setLoop(false);
        }
    }
}
