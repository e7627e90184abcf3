/*
 * Opens media files in player dialogs and keeps one tracked dialog per file URI in openDialogs. An
 * unplayable file gets an error message and nothing opens. If a dialog for the file is already
 * tracked and no new window is requested, that dialog is brought to the front and, when a position
 * is given, seeked. Otherwise a PlayerDialogWorker loads the player in the background and
 * registers the finished dialog. PlayerDialogWindowListener removes the entry when the dialog
 * closes. The injected services are handed to the worker to build the player and the dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.actions2.PlayerDialog;
import de.lanteno.mediatool.playback.PlaybackSupportChecker;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.AppStorage;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDialogService implements PlayerService {

    Logger log = LoggerFactory.getLogger(PlayerService.class);
    /**
     * Read and written from open, from PlayerDialogWorker.done and from the window-closed
     * listener; keys come from dialogKey.
     */
    Map<Object, PlayerDialog> openDialogs = new HashMap<Object, PlayerDialog>();

    @Inject FeatureToggles cache;
    @Inject PlaybackSupportChecker dialogFactory;
    @Inject EventBus playbackContext;
	@Inject SchedulerService scheduler;
    @Inject MediaCache componentFactory;
    @Inject AppStorage settingsStore;
    @Inject PresetManager videoComponents;
    @Inject MediaManager mediaComponents;

    @Override
    public void open(Window owner, IoSource file, SwingApplication application, PlaybackState state) {

        // Keyed by the file's URI, so sources that resolve to the same file share one dialog.
        Object key = dialogKey(file);
        PlayerDialog d = openDialogs.get(key);

        // Playability is checked before reuse, so even an already open dialog is not brought
        // forward for a file reported as unplayable.
        if (!dialogFactory.isPlayable(file)) {
            JOptionPane.showMessageDialog(
                    owner,
                    Resources.getString("DialogServices.Messages.PlaybackNotSupported"),
                    Resources.getString("DialogServices.Messages.PlaybackNotSupported.Title"),
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Setting newWindow forces a new dialog even when one for this file is already tracked.
        if (d != null && !state.isNewWindow()) {
            log.debug("bringing to front cached player dialog " + d + " for " + file + ", pos: " + state.getPosition());
            d.toFront();
            d.requestFocus();

            // -1 means no position; any other tick value seeks, for example 48000 becomes
            // Timestamp2.ofTicks(48000).
            if (state.getPosition() != -1.0) {
                d.getPlayer().seek(Timestamp2.ofTicks(state.getPosition()));
            }

        } else {
            log.debug("creating new player dialog for " + file + ", pos: " + state.getPosition());
            // The dialog enters openDialogs only when the worker's done method runs.
            new PlayerDialogWorker(this, file, application, owner, key, state).execute();
        }
    }

    private Object dialogKey(IoSource file) {
        return FileUtils.fromContent(file).toURI();
    }

    @Override
    public boolean canOpen(IoSource file) {
        return false;
    }

    /**
     * Called by PlayerDialogWorker when loading the player fails.
     */
    void showBrokenFileError(Window owner) {
        JOptionPane.showMessageDialog(
                owner,
                Resources.getString("DialogServices.Messages.FileCouldNotBeAnalyzed"),
                Resources.getString("DialogServices.Messages.BrokenFile"),
                JOptionPane.ERROR_MESSAGE
        );
    }

}
