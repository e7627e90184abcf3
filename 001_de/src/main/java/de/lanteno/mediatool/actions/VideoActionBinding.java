/*
 * An action labelled from the resources. When fired, it asks the injected launcher to show the
 * player settings dialog for its file, owned by the window the event came from and starting from a
 * new PlaybackWindowState each time.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.inject.Secondary;
import de.lanteno.mediatool.PlaybackWindowState;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

/**
 * Opens one file in a player window (the browser's and the item menu's play entry).
 */
public class VideoActionBinding extends AbstractAction {

    @Secondary
    private SwingApplication application;

    /**
     * Injected into the field after construction, so it is still unset inside the constructor.
     */
    @Inject
    private PlayerLauncher playerLauncher;

    private final RegularFile file;

    public VideoActionBinding(@Ignored @Secondary RegularFile file) {
        super(Resources.getText("Browser.Actions.Play"));
        this.file = file;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        playerLauncher.openSettingsDialog(EventWindows.getWindow(e), file, application, new PlaybackWindowState());
    }
}
