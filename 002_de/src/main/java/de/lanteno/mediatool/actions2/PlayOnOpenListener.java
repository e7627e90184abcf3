/*
 * Writes the play-on-open checkbox state into the settings store under videoPlayer.playOnOpen on
 * every change. PlayOnOpenPanel attaches it and reads the same key for the box's initial state.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.storage.DataStore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class PlayOnOpenListener implements ItemListener {
    final DataStore settings;
    final JCheckBox checkbox;
    final PlayOnOpenPanel panel;

    PlayOnOpenListener(PlayOnOpenPanel panel, DataStore settings, JCheckBox checkbox) {
        this.panel = panel;
        this.settings = settings;
        this.checkbox = checkbox;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Reads the checkbox itself rather than the event, so both selecting and deselecting store
        // the box's current value.
        settings.putBoolean("videoPlayer.playOnOpen", checkbox.isSelected());
    }
}
