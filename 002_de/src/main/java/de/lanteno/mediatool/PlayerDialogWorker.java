/*
 * Builds and loads a PlayerController for a file off the event thread. In done, it creates the
 * PlayerDialog, aligns it to the owner window, registers it with the service, shows it and applies
 * any saved placement. A load failure arrives through get as an ExecutionException and shows the
 * broken-file message. Any other failure while building the dialog goes to the general error
 * dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.content.IoSource;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.mediatool.actions2.PlayerController;
import de.lanteno.mediatool.actions2.PlayerDialog;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.storage.DataStore;
import de.lanteno.swing.WindowUtils;

import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PlayerDialogWorker extends SwingWorker {
	/**
	 * Set by openPlayer on the worker thread and read in done only after get has returned without
	 * error.
	 */
	private PlayerController player;
    final IoSource file;
    final SwingApplication owner;
    final Window window;
    final Object key;
    final PlaybackState state;
    final PlayerDialogService service;

    PlayerDialogWorker(PlayerDialogService service, IoSource file, SwingApplication owner, Window window, Object key, PlaybackState state) {
        this.service = service;
        this.file = file;
        this.owner = owner;
        this.window = window;
        this.key = key;
        this.state = state;
    }

    protected Void openPlayer() {
        // Outside the try, so an exception here is not wrapped but still reaches done as an
        // ExecutionException.
        file.requireType(MediaContainer.class);

        service.log.debug("creating ffmpeg player for {}", file);

        try {
            this.player = new PlayerController(
                    owner,
                    service.cache,
					service.mediaComponents,
					service.scheduler,
                    service.playbackContext,
                    service.componentFactory,
                    service,
                    service.videoComponents,
                    service.settingsStore
            );
            player.setSource(file);
            player.load();
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping makes get in done throw an ExecutionException, which selects the
            // broken-file message.
            throw new IllegalStateException(e);
        }
        
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
            DataStore settings = service.settingsStore.getDataStore();
            PlayerDialog dialog = new PlayerDialog(null, player, owner, service.dialogFactory, service.cache);
            service.log.debug("creating dialog {} for {}", dialog, file);

            // With no owner window, the dialog keeps its default position.
            if (window != null) {
                WindowUtils.alignWindow(dialog, window);
            }
            
            dialog.addWindowListener(new PlayerDialogWindowListener(this));
            // Registered before it becomes visible, so a later open for the same key can find it.
            service.openDialogs.put(key, dialog);
            dialog.setVisible(true);
            // Playback starts right after showing only if the videoPlayer.playOnOpen setting is
            // true.
            if (settings.getBoolean("videoPlayer.playOnOpen")) {
            	player.play();
            }
            // Saved location and size are applied after alignment and showing, so they override
            // the alignment; the size change keeps the current x and y.
            if (this.state.getLocation() != null) {
                dialog.setLocation(this.state.getLocation());
	        }
            if (this.state.getSize() != null) {
                dialog.setBounds(dialog.getX(), dialog.getY(), this.state.getSize().width, this.state.getSize().height);
	        }
        }
        catch (ExecutionException e) {
            // An ExecutionException means loading failed, so the broken-file message is shown;
            // other exceptions go to ErrorDialogs.
            service.showBrokenFileError(window);
        }
        catch (Exception e) {
            ErrorDialogs.showError(owner, window, e);
        }

    }

    @Override
    protected Object doInBackground() {
        return openPlayer();
    }

}
