/*
 * Opens player dialogs for media files and keeps one reusable dialog per file URI. For a playable
 * file it either brings the registered dialog to front and seeks it, or builds a new one. Building
 * means creating a PlaybackController from the injected services and preparing it asynchronously.
 * The callback then creates, registers and shows a PlayerDialog and applies the saved position,
 * location and size. openDialogs is shared with PlayerDialogCloseListener, which removes an entry
 * when its dialog closes. A failure in either setup path ends in an error message instead of a
 * dialog.
 */
package de.lanteno.mediatool;

import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.events.EventBus;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.controls.PlayerDialog;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.scheduling.SchedulerService;

import java.awt.Dimension;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDialogManager implements PlayerLauncher {

  Logger logger = LoggerFactory.getLogger(PlayerLauncher.class);

  /**
   * Entries are put only inside the preparation callback. Until it runs, a repeated request for
   * the same file finds none and starts another preparation.
   */
  Map<Object, PlayerDialog> openDialogs = new HashMap<>();

  @Inject
  private AppStore fileSupport;

  @Inject
  private PlaybackChecker services;

  @Inject
  private EventBus preferences;

  @Inject
  private SchedulerService scheduler;

  @Inject
  private CustomConfigLoader mediaConfig;

  @Inject
  private LutManager playerOptions;

  @Inject
  private LutMenuFactory analyzer;

  @Inject
  private PlaybackSettingsStore videoSource;

  @Inject
  private PresetManager trackManager;
  
  @Inject
  private IndexControl mediaRegistry;

  @Inject
  private DescriptiveMetadataStore mediaInfo;

  @Override
  public void openSettingsDialog(Window parent, RegularFile file, SwingApplication application, PlaybackWindowState state) {

    // Keying by URI lets two file objects for the same file share one entry.
    Object fileRef = toUri(file);

    final PlayerDialog cachedDialog = openDialogs.get(fileRef);
    // A file that cannot be played only gets a message; no dialog is reused or created.
    if (!services.isPlayable(file)) {
      JOptionPane.showMessageDialog(parent,
          Resources.getText("DialogServices.Messages.PlaybackNotSupported"),
          Resources.getText("DialogServices.Messages.PlaybackNotSupported.Title"),
          JOptionPane.ERROR_MESSAGE);
    } else if (cachedDialog != null && !state.isLocked()) {
      // a locked state opens a new dialog instead of bringing
      // an existing one to front
      logger.debug("bringing to front cached player dialog " + cachedDialog 
          + " for " + file + ", pos: " + state.getPosition());
      cachedDialog.toFront();
      cachedDialog.requestFocus();
      // Positions are in milliseconds: a saved 90500 seeks to 90.5 seconds, while -1 leaves the
      // existing dialog's playhead where it is.
      if (state.getPosition() != -1) {
        cachedDialog.getContext().seek(TimeValue.fromSeconds(state.getPosition() / 1000.0));
      }
    } else {
      logger.debug("creating new player dialog for " + file + ", pos: " + state.getPosition());
      try {
        // The adapted container is not kept. An exception from adapting, or from building the
        // controller, lands in the catch below and shows the load error without any dialog.
        file.adaptTo(MediaContainer.class);

        // file can be played - open new dialog
        logger.debug("creating ffmpeg player for {}", file);

        final PlaybackController player = new PlaybackController(application, fileSupport, mediaRegistry,
            preferences, this, trackManager, mediaConfig, playerOptions,
            analyzer, mediaInfo, videoSource,
            file);
        // A non-null failure logs the error and shows the load error, and nothing is registered in
        // openDialogs.
        player.prepareAsync(failure -> {
          if (failure != null) {
            logger.error("Error initializing player for " + file, failure);
            showLoadError(parent);
            return;
          }
          final PlayerDialog dialog = new PlayerDialog(null, player, application, services, fileSupport);
          logger.debug("creating dialog {} for {}", dialog, file);

          if (parent != null) {
            // position dialog relative to parent
            dialog.setLocationRelativeTo(parent);
          }

          // The close listener gets the same key as the put below, so closing the window removes
          // exactly this entry. The put replaces any earlier dialog under that key.
          dialog.addWindowListener(new PlayerDialogCloseListener(this, file, fileRef));
          openDialogs.put(fileRef, dialog);
          dialog.setVisible(true);
          player.clearRange();
          // -1 (NO_POSITION) starts playback at the beginning.
          if (state.getPosition() != -1) {
            dialog.getContext().seek(TimeValue.fromSeconds(state.getPosition() / 1000.0));
          }

          // lastly set custom location and size
          if (state.getLocation() != null) {
            dialog.setLocation(state.getLocation());
          }
          if (state.getSize() != null) {
            Dimension size = state.getSize();
            // Only width and height come from the saved size. The current x and y, possibly just
            // set from the saved location, are kept.
            dialog.setBounds(dialog.getX(), dialog.getY(), size.width, size.height);
          }
        });

      } catch (Exception e) {
        logger.error("Error initializing player for " + file, e);
        showLoadError(parent);
      }
    }

  }

  private Object toUri(RegularFile file) {
    return file.toUri();
  }

  @Override
  public boolean canOpen(RegularFile file) {
    return false;
  }

  private void showLoadError(Window parent) {
    JOptionPane.showMessageDialog(parent,
        Resources.getText("DialogServices.Messages.FileCouldNotBeAnalyzed"),
        Resources.getText("DialogServices.Messages.BrokenFile"), JOptionPane.ERROR_MESSAGE);
  }

}
