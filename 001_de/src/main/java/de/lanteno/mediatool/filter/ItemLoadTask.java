package de.lanteno.mediatool.filter;

import com.google.common.base.Stopwatch;

import de.lanteno.content.ContentType2;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;

import javax.swing.SwingWorker;

/**
 * Loads the pending item's metadata in the background. Then, on the EDT, it builds the matching
 * metadata panel, carries state over from the old panel, and swaps the new one in. Results for
 * superseded items are dropped.
 */
class ItemLoadTask extends SwingWorker {

	ViewItem pendingItem = null;
	final Stopwatch stopwatch;
	final ItemDetailPanel panel;

	ItemLoadTask(ItemDetailPanel detailPanel, Stopwatch watch) {
		panel = detailPanel;
		stopwatch = watch;
	}

	protected Void loadMetadata() {
		try {

			// Snapshot taken when the worker runs; done compares it with the pending item at that
			// later time.
			pendingItem = panel.pendingItem.get();

			if(pendingItem != null) {
				panel.log.debug("Ensuring metadata for {} is cached", pendingItem);
				ContentType2 mediaType = pendingItem.getDetails().getContentType();
				de.lanteno.content.MediaType category = mediaType.getMediaType();

				// Audio and video use MediaContainer metadata, images use StreamPair.
				if(category.equals(de.lanteno.content.MediaType.VIDEO) || category.equals(de.lanteno.content.MediaType.AUDIO)) {
					panel.log.debug("Extracting metadata for {}", pendingItem);
					pendingItem.getDetails().adaptTo(MediaContainer.class);

				} else if(category.equals(de.lanteno.content.MediaType.IMAGE)) {
					panel.log.debug("Extracting metadata for {}", pendingItem);
					pendingItem.getDetails().adaptTo(StreamPair.class);
				}
				/* else items types not shown in the detail panel need no metadata */
			}

		} catch(Exception ex) {
			// Failures are only logged; done still runs and builds the panel.
			panel.log.debug("Error getting metadata", ex);
		}
		return null;
	}

	@Override
	protected void done() {
		Stopwatch aStopwatch = Stopwatch.createStarted();

		try {
			ViewItem currentPendingItem = panel.pendingItem.get();

			panel.log.debug("Worker done. Next item is {} after {}", currentPendingItem, stopwatch);

			/* Skip if the worker is outdated or the item is already shown */
			if(pendingItem == null || currentPendingItem == null || !pendingItem.equals(currentPendingItem)
					|| panel.currentView != null && pendingItem.equals(panel.currentItem)) {
				panel.log.debug("Already set to {}, ignoring", currentPendingItem);
				return;
			}

			MetadataPanel resultPanel = null;

			ContentType2 mediaType = currentPendingItem.getDetails().getContentType();
			de.lanteno.content.MediaType category = mediaType.getMediaType();

			if(category.equals(de.lanteno.content.MediaType.VIDEO) || category.equals(de.lanteno.content.MediaType.AUDIO)) {
				resultPanel = new AVMetaDataPanel(panel.session, panel.pool, panel.services, panel.itemMover, panel.scheduler,
						panel.eventBus, panel.mediaFactory, panel.mediaComponents, panel.navigator, panel.itemSource,
						panel.thumbnails, panel.copyService, currentPendingItem, panel.sizeService);

			} else if(category.equals(de.lanteno.content.MediaType.IMAGE)) {
				resultPanel = new MediaViewerPanel(panel.session, panel.pool, panel.services, panel.itemMover, panel.scheduler,
						panel.eventBus, panel.mediaFactory, panel.mediaComponents, panel.thumbnails, panel.itemSource,
						panel.copyService, panel.contextMenus, panel.fileActions, currentPendingItem);

			} else {
				throw new IllegalStateException("content type not supported for metadata dialog " + mediaType);
			}

			panel.log.debug("Panel created after {}", aStopwatch);
			panel.log.debug("Created new panel {} for {}", resultPanel, currentPendingItem);

			panel.contentPanel.removeAll();

			/* keep the state of the previous panel for the new one */
			if(panel.currentView != null) {
				panel.saveState();
				panel.currentView.dispose();
			}

			/* add new panel and set as current panel/item */
			panel.currentView = resultPanel;
			panel.currentItem = currentPendingItem;

			// Always applied; pendingPosition defaults to 0.
			panel.currentView.selectTab(panel.pendingTab);
			if(panel.savedTimeIndex != -1) {
				panel.currentView.setDividerLocationLater(panel.savedTimeIndex);
			}
			if(panel.savedStreamIndex != -1) {
				panel.currentView.onTabChanged(panel.savedStreamIndex);
			}

			// the new view's player is built (ItemDetailPanel.activate) before the view is shown
			panel.activate();
			panel.log.debug("Player setActive after {}", aStopwatch);

			panel.contentPanel.add(resultPanel, "grow"); // MigLayout is the layout manager of the parent
			
			panel.showContent();

			panel.log.debug("UI shown after {}", aStopwatch);

			// A tab asked for while no view existed is shown now.
			if(panel.pendingTabValue != null) {
				panel.showTabAt(panel.pendingTabValue, panel.pendingTabArg);
				panel.pendingTabValue = null;
				panel.pendingTabArg = null;
			}

		} catch(Exception ex) {

			panel.log.error("Error executing worker done to create new detail panel", ex);

			/* fall back to the no-item view */
			panel.setItem(null);
			
		} finally {
			panel.log.debug("Done took {}", aStopwatch);
		}
	}

	@Override
	protected Object doInBackground() {
		return loadMetadata();
	}
}
