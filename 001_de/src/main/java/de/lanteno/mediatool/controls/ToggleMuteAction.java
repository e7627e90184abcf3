/*
 * Mute toggle that remembers the last non-zero volume. For example, at volume 0.6 it stores 0.6,
 * sets the volume to 0 and selects itself; the next trigger restores 0.6 and deselects.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class ToggleMuteAction extends BasePlayerAction {
    /**
     * This value is restored when unmuting from a volume that was already 0 before any mute, so
     * that first unmute sets the volume to 1.0.
     */
    private float previousVolume = 1.0f;

    @Inject
    public ToggleMuteAction(PlaybackController host) {
        super(host);
        setName(Resources.getText("Player.Actions.ToggleMute"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        float volume = host.getVolume();

        if (volume > 0) {
            // switch off
            previousVolume = volume;
            host.setVolume(0f);

            setSelected(true);

        } else {
            // switch on
            host.setVolume(previousVolume);

            setSelected(false);
        }
    }
}
