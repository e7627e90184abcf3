/*
 * When the watched window closes, nulls the preferences field of the PreferencesMenuHandler it
 * holds, as AboutWindowListener does for About.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PreferencesWindowListener extends WindowAdapter {

    final PreferencesMenuHandler preferences;

    PreferencesWindowListener(final PreferencesMenuHandler preferences) {
        super();
        this.preferences = preferences;
    }

    @Override
    public void windowClosed(final WindowEvent e) {
        preferences.preferences = null;
    }
}
