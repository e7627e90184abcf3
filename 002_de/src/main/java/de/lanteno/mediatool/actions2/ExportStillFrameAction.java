/*
 * Pauses playback and opens a dialog to save the current video frame as a still image. Settings
 * are first loaded from the app storage's data store, then given values from the video track, and
 * passed with the track to SaveFrameDialog. That dialog and its worker later read mediaManager,
 * appStorage and the player from this action, so these fields must be injected before the action
 * runs.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.StillExportSettingsStore;
import de.lanteno.mediatool.export.StillFrameExportSettings;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class ExportStillFrameAction extends AbstractPlayerAction implements ExportStillFrameBinding {
    @DeprecatedMarker
    SwingApplication application;
    @Injected
    MediaManager mediaManager;
    @Injected
    AppStorage appStorage;

    public ExportStillFrameAction() {
        putValue(NAME, Resources.getString("Player.Actions.ExportStillFrame"));
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.ExportStillFrame.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Does nothing unless the player reports that a frame can be exported.
        if (!player.canExportFrame())
            return;

        // Pausing keeps the position from moving before the worker reads it to extract the frame.
        player.pause();
        showSaveDialog();
    }

    private void showSaveDialog() {
        // The dialog is owned by the window containing the video renderer, which must be a
        // Component for this cast.
        Window owner = SwingUtilities.getWindowAncestor((Component) player.getVideoRenderer());
        StillFrameExportSettings settings = new StillFrameExportSettings();
        StillExportSettingsStore.load(settings, appStorage.getDataStore());

        VideoTrack frame = player.getVideoTrack();
        settings.setResolution(frame.getRefFrames(), frame.getDelay());

        new SaveFrameDialog(this,
                owner,
                Resources.getString("SaveFrameDialog.Title"),
                frame,
                settings).showAndGetResult();
    }
}
