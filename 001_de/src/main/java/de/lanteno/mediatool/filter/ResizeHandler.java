package de.lanteno.mediatool.filter;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * When the detail panel is hidden, it saves the audio/video view's state (tab, divider, playback
 * settings) for the next view and clears its overview. A hide with no show before it is ignored.
 */
class ResizeHandler extends ComponentAdapter {

  private boolean shown;
  final ItemDetailPanel panel;

  ResizeHandler(ItemDetailPanel panel) {
    this.panel = panel;
  }

  @Override
  public void componentShown(ComponentEvent e) {
    panel.log.trace("component shown, current item {}, current view {}", panel.currentItem, panel.currentView);
    shown = true;
  }

  @Override
  public void componentHidden(ComponentEvent e) {
    if (shown && panel.currentView instanceof AVMetaDataPanel) {
      panel.log.debug("Detail panel hidden, saving the state of {}", panel.currentItem);
      panel.saveState();
      ((AVMetaDataPanel) panel.currentView).resetOverview();
    } else if (!shown) {
      panel.log.warn("ComponentHidden before ComponentShown, ignoring");
    }
    shown = false;
  }
}
