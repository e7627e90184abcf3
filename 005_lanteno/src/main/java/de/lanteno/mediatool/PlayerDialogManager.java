package de.lanteno.mediatool;

import de.lanteno.app.context.AppContext;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.events.EventBus;
import de.lanteno.files.Content;
import de.lanteno.content.RegularFile;
import de.lanteno.files.filevolume.ContentFiles;
import de.lanteno.media.av.decoding.DecoderSupport;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.factory.MediaFactory;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.player.PlayerOptions;
import de.lanteno.mediatool.analysis.MediaAnalyzer;
import de.lanteno.mediatool.browse.PlaybackModelProvider;
import de.lanteno.mediatool.playback.PlayerDialog;
import de.lanteno.mediatool.playback.TimelinePlayer;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.scheduling.Scheduler;
import de.lanteno.swing.WindowPositioner;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDialogManager implements PlayerDialogLauncher {

  Logger logger = LoggerFactory.getLogger(PlayerDialogLauncher.class);

  /**
   * Open dialogs keyed by file URI. An entry is added once the player is ready and removed when
   * its dialog closes.
   */
  Map<Object, PlayerDialog> openDialogs = new HashMap<>();

  @Inject
  private AppContext fileSupport;

  @Inject
  private PlaybackChecker services;

  @Inject
  private EventBus preferences;

  @Inject
  private Scheduler scheduler;

  @Inject
  private ApplicationContext mediaConfig;

  @Inject
  private PlayerOptions playerOptions;

  @Inject
  private MediaAnalyzer analyzer;

  @Inject
  private PlaybackModelProvider videoSource;

  @Inject
  private MediaFactory trackManager;
  
  @Inject
  private ProviderRegistry mediaRegistry;

  @Inject
  private MediaItemService mediaInfo;

  @Override
  public void open(Window parent, Content file, SwingApplication application, PlaybackWindowState state) {

    // Keying by URI lets two Content objects for the same file share one entry.
    Object fileRef = toUri(file);

    final PlayerDialog cachedDialog = openDialogs.get(fileRef);
    // Content that cannot be played only gets a message; no dialog is reused or created.
    if (!services.canPlay(file)) {
      OptionDialog.showMessageTitled(parent,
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
      // -1 (NO_POSITION) keeps the dialog's current playback position.
      if (state.getPosition() != -1) {
        cachedDialog.getPlayer().seek(MediaValue.of(state.getPosition()));
      }
    } else {
      logger.debug("creating new player dialog for " + file + ", pos: " + state.getPosition());
      try {
        // An exception thrown while checking or building the player is logged and reported as a
        // load error, and no dialog is created.
        file.requireCapability(DecoderSupport.class);

        // file can be played - open new dialog
        logger.debug("creating ffmpeg player for {}", file);

        // The content is cast to RegularFile; other Content types fail here and end in the catch
        // below.
        final TimelinePlayer player = new TimelinePlayer(application, fileSupport, services, mediaRegistry, 
            preferences, this, trackManager, mediaConfig, playerOptions, 
            analyzer, mediaInfo, videoSource, 
            (RegularFile)file);
        // The dialog is built only once the player reports ready.
        player.whenReady(v -> {
          // The dialog has no owner; the parent is used only for placement.
          final PlayerDialog dialog = new PlayerDialog(null, player, services);
          logger.debug("creating dialog {} for {}", dialog, file);

          if (parent != null) {
            // position dialog relative to parent
            WindowPositioner.positionRelativeTo(dialog, parent);
          }

          dialog.addWindowListener(new PlayerDialogCloseListener(this, file, fileRef));
          // A locked state can open a second dialog for the same file. That dialog replaces the
          // entry, and closing either one removes it.
          openDialogs.put(fileRef, dialog);
          dialog.setVisible(true);
          player.playOnce();

          // lastly set custom location and size
          if (state.getLocation() != null) {
            dialog.setLocation(state.getLocation());
          }
          if (state.getSize() != null) {
            Dimension size = state.getSize();
            // Keeps the current position, which is the custom location if one was set, and changes
            // only width and height.
            dialog.setBounds(dialog.getX(), dialog.getY(), size.width, size.height);
          }
        });

      } catch (Exception e) {
        logger.error("Error initializing player for " + file, e);
        showLoadError(parent);
      }
    }

  }

  /**
   * Resolves the content to a local file; the resulting URI is the map key.
   */
  private Object toUri(Content file) {
    return ContentFiles.toFile(file).toURI();
  }

  @Override
  public boolean canOpen(Content file) {
    return false;
  }

  private void showLoadError(Window parent) {
    OptionDialog.showMessageTitled(parent,
        Resources.getText("DialogServices.Messages.FileCouldNotBeAnalyzed"),
        Resources.getText("DialogServices.Messages.BrokenFile"), JOptionPane.ERROR_MESSAGE);
  }

}
