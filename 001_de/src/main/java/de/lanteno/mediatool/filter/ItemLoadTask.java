package de.lanteno.mediatool.filter;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposables;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;

import javax.swing.SwingWorker;

/**
 * Makes sure the pending item's technical metadata is cached, in the background. Then, on the EDT,
 * it builds the matching metadata view, carries the state of the old view over and shows the new
 * one. A result for an item that is no longer pending is dropped.
 */
class ItemLoadTask extends SwingWorker<Void, Void> {

  private ViewItem loadedItem;
  final ItemDetailPanel panel;
  final Stopwatch stopwatch;

  ItemLoadTask(ItemDetailPanel panel, Stopwatch stopwatch) {
    this.panel = panel;
    this.stopwatch = stopwatch;
  }

  @Override
  protected Void doInBackground() {
    loadedItem = panel.pendingItem.get();
    if (loadedItem == null) {
      return null;
    }
    try {
      RegularFile item = loadedItem.getDetails();
      MediaType type = item.getContentType().getMediaType();
      // Audio and video views read the container, image views the stream pair.
      if (type == MediaType.VIDEO || type == MediaType.AUDIO) {
        item.adaptTo(MediaContainer.class);
      } else if (type == MediaType.IMAGE) {
        item.adaptTo(StreamPair.class);
      }
    } catch (Exception e) {
      // The view is still built and shows what it can read.
      panel.log.debug("Error getting metadata for {}", loadedItem, e);
    }
    return null;
  }

  @Override
  protected void done() {
    ViewItem pending = panel.pendingItem.get();
    panel.log.debug("Load done, next item is {} after {}", pending, stopwatch);
    if (loadedItem == null || !loadedItem.equals(pending)) {
      panel.log.debug("Item changed to {} while loading, ignoring", pending);
      return;
    }
    try {
      MetadataPanel view;
      MediaType type = loadedItem.getDetails().getContentType().getMediaType();
      if (type == MediaType.VIDEO || type == MediaType.AUDIO) {
        view = new AVMetaDataPanel(panel.session, panel.pool, panel.services, panel.itemMover, panel.scheduler,
            panel.eventBus, panel.mediaFactory, panel.mediaComponents, panel.navigator, panel.itemSource,
            panel.thumbnails, panel.copyService, loadedItem, panel.sizeService);
      } else if (type == MediaType.IMAGE) {
        view = new MediaViewerPanel(panel.session, panel.pool, panel.services, panel.itemMover, panel.scheduler,
            panel.eventBus, panel.mediaFactory, panel.mediaComponents, panel.thumbnails, panel.itemSource,
            panel.copyService, panel.contextMenus, panel.fileActions, loadedItem);
      } else {
        throw new IllegalStateException("content type not supported for the detail view: " + type);
      }

      // The old view's state is kept for the new one.
      if (panel.currentView != null) {
        panel.saveState();
        Disposables.disposeQuietly(panel.currentView);
      }
      panel.currentView = view;
      panel.currentItem = loadedItem;

      view.selectTab(panel.pendingTab);
      if (panel.savedTimeIndex != -1) {
        view.setDividerLocationLater(panel.savedTimeIndex);
      }
      if (panel.savedStreamIndex != -1) {
        view.onTabChanged(panel.savedStreamIndex);
      }

      panel.contentPanel.removeAll();
      panel.contentPanel.add(view, "grow");
      panel.showContent();

      if (panel.pendingTabValue != null) {
        panel.showTabAt(panel.pendingTabValue, panel.pendingTabArg);
        panel.pendingTabValue = null;
        panel.pendingTabArg = null;
      }
      panel.log.debug("Detail view for {} shown after {}", loadedItem, stopwatch);
    } catch (Exception e) {
      panel.log.error("Error creating the detail view for {}", loadedItem, e);
      panel.setItem(null);
    }
  }
}
