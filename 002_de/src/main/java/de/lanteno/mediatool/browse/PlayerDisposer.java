/*
 * Disposes a PlayerController that is already detached from the view on a background thread and
 * lowers the shared instance counter. done() then rebuilds the panel's UI on the EDT.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.actions2.PlayerController;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PlayerDisposer extends SwingWorker<Void, Void> {

  final PlayerController player;
  final PlayerPanel panel;

  PlayerDisposer(PlayerPanel panel, PlayerController player) {
    super();
    this.panel = panel;
    this.player = player;
  }

  protected Void disposePlayer() {

    AVMetaDataPanel.LOG.debug("Stopping/Disposing player for {}, panel {}", panel.view.mediaItem, System.identityHashCode(panel.view));

    player.dispose();
    AVMetaDataPanel.instanceCounter.decrementAndGet();

    return null;
  }

  @Override
  protected Void doInBackground() {
    return disposePlayer();
  }

  @Override
  protected void done() {
    try {
      get();
    } catch (InterruptedException e) {
      // noop
    } catch (ExecutionException e) {
      AVMetaDataPanel.LOG.error("Error disposing player", e);
    }

    // Sits after the try, so the UI is rebuilt even when disposal failed and was only logged.
    panel.rebuildUi();
  }
}
