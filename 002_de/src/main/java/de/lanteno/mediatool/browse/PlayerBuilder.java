/*
 * Builds and prepares a PlayerController on a background thread, then in done() on the EDT either
 * installs it on the view or disposes it if the panel was deactivated in the meantime. The shared
 * instance counter goes up once per constructed controller and down whenever this class disposes
 * one. Whatever the outcome, the panel's creating flag is cleared and its UI rebuilt, and the
 * requested filter classes are then enabled on whichever player the view holds.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.base.Disposables;
import de.lanteno.mediatool.actions2.FilterEntry;
import de.lanteno.mediatool.actions2.PlayerController;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PlayerBuilder extends SwingWorker<Void, Void> {

  PlayerController player;

  final ClassList options;
  final PlayerPanel panel;

  PlayerBuilder(final PlayerPanel panel, ClassList options) {
    super();
    this.panel = panel;
    this.options = options;
  }

  protected Void createPlayer() {

    AVMetaDataPanel.LOG.debug("Creating player for {}, player instance count {}", panel.view.mediaItem, AVMetaDataPanel.instanceCounter.get());

    player = new PlayerController(
      panel.view.actionFactory, panel.view.context,
      panel.view.saveTarget, panel.view.scheduler,
      panel.view.sessionContext, panel.view.mediaSource,
      panel.view.mediaController, panel.view.metaDataProvider,
      panel.view.preferences);
    // Counted before setMediaItem and prepare, so a controller that fails there is still counted,
    // and done() uncounts it when disposing it.
    AVMetaDataPanel.instanceCounter.incrementAndGet();

    player.setMediaItem(panel.view.mediaItem);
    player.prepare();

    if (panel.view.colorPanel != null) {
      panel.view.colorPanel.attach(player);
    }

    return null;
  }

  @Override
  protected Void doInBackground() {
    return createPlayer();
  }

  @Override
  protected void done() {
    try {

      get();

      // deactivate may have cleared active while this worker ran; in that case the new player is
      // dropped rather than installed.
      if (panel.active) {
        panel.playerReady = true;
        panel.view.playerPanel = player;

      } else {
        AVMetaDataPanel.LOG.debug("player deactivated while player instance was built");
        if (player != null) {
          Disposables.dispose(player);
          AVMetaDataPanel.instanceCounter.decrementAndGet();
        }
      }

    } catch (InterruptedException e) {
      // noop
    } catch (ExecutionException e) {
      AVMetaDataPanel.LOG.error("Error initializing player for " + panel.view.mediaItem, e);
      if (player != null) {
        Disposables.dispose(player);
        AVMetaDataPanel.instanceCounter.decrementAndGet();
      }
    } finally {
      // creating must be false before rebuildUi, or the rebuild would show the busy indicator
      // again.
      panel.creating = false;
      panel.rebuildUi();

      // A null types list means no filters are enabled.
      if (options.types != null && panel.view.playerPanel != null) {
        for (Class t : options.types) {
          FilterEntry entry = new FilterEntry(panel.view.playerPanel, t);
          entry.setEnabled(true);
        }
        panel.view.playerPanel.buildPipeline().refreshViewOptions();
      }
    }
  }
}
