/*
 * Handles the macOS application Preferences menu item by showing the main frame and then a
 * preferences dialog. The dialog is built on the first request and reused afterwards.
 */
package de.lanteno.mediatool;

import com.apple.eawt.AppEvent;
import com.apple.eawt.PreferencesHandler;

class PreferencesMenuHandler implements PreferencesHandler {

    final MediaTool tool;

    PreferencesMenuHandler(MediaTool tool) {
        this.tool = tool;
    }

    /**
     * Null until the first request; once created, it carries a window listener that is given this
     * handler.
     */
    PreferencesDialog preferences;

    public void handlePreferences(AppEvent.PreferencesEvent event) {
        // Shown first because the dialog is created with the main frame as its owner, and
        // CloseAction may have hidden that frame.
        tool.mainFrame.setVisible(true);

        if (preferences == null) {
            preferences = new PreferencesDialog(tool.mainFrame, tool, tool.featureFlags, tool.mediaInfoService,
                    tool.preferences.getSettings(), tool.playbackController);
            preferences.addWindowListener(new PreferencesWindowListener(this));
        }

        preferences.setVisible(true);
    }
}
