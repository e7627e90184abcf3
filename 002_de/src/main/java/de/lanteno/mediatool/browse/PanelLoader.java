package de.lanteno.mediatool.browse;

import com.google.common.base.Stopwatch;

import de.lanteno.content.ContentType2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.TrackPair;

import javax.swing.SwingWorker;

/**
 * Loads the pending item's metadata in the background. Then, on the EDT, it builds the matching
 * metadata panel, carries state over from the old panel, and swaps the new one in. Results for
 * superseded items are dropped.
 */
class PanelLoader extends SwingWorker {

	ViewItem pendingItem = null;
	final Stopwatch stopwatch;
	final DetailPanel panel;

	PanelLoader(DetailPanel detailPanel, Stopwatch watch) {
		panel = detailPanel;
		stopwatch = watch;
	}

	protected Void loadMetadata() {
		try {

			// Snapshot taken when the worker runs; done compares it with the pending item at that
			// later time.
			pendingItem = panel.pendingItem.get();

			if(pendingItem != null) {
				panel.logger.debug("Ensuring metadata for {} is cached", pendingItem);
				ContentType2 mediaType = pendingItem.getContentKind();
				de.lanteno.content.MediaType category = mediaType.getMediaType();

				// Audio and video use MediaContainer metadata, images use TrackPair. Extraction is
				// skipped when readCachedError returns true.
				if(category.equals(de.lanteno.content.MediaType.VIDEO) || category.equals(de.lanteno.content.MediaType.AUDIO)) {
					if(!panel.metadataReader.readCachedError(pendingItem.getMediaSource(), MediaContainer.class)) {
						panel.logger.debug("Extracting metadata for {}", pendingItem);
						pendingItem.getMediaSource().adaptTo(MediaContainer.class);
					}

				} else if(category.equals(de.lanteno.content.MediaType.IMAGE)) {
					if(!panel.metadataReader.readCachedError(pendingItem.getMediaSource(), TrackPair.class)) {
						panel.logger.debug("Extracting metadata for {}", pendingItem);
						pendingItem.getMediaSource().adaptTo(TrackPair.class);
					}
				}
				/* else items types not shown in the detail panel need no metadata */
			}

		} catch(Exception ex) {
			// Failures are only logged; done still runs and builds the panel.
			panel.logger.debug("Error getting metadata", ex);
		}
		return null;
	}

	@Override
	protected void done() {
		Stopwatch aStopwatch = Stopwatch.createStarted();

		try {
			ViewItem currentPendingItem = panel.pendingItem.get();

			panel.logger.debug("Worker done. Next item is {} after {}", currentPendingItem, stopwatch);

			/* Skip if the worker is outdated or the item is already shown */
			if(pendingItem == null || currentPendingItem == null || !pendingItem.equals(currentPendingItem)
					|| panel.currentPanel != null && pendingItem.equals(panel.currentPanel.getItem())) {
				panel.logger.debug("Already set to {}, ignoring", currentPendingItem);
				return;
			}

			MetaDataPanel resultPanel = null;

			ContentType2 mediaType = currentPendingItem.getContentKind();
			de.lanteno.content.MediaType category = mediaType.getMediaType();

			if(category.equals(de.lanteno.content.MediaType.VIDEO) || category.equals(de.lanteno.content.MediaType.AUDIO)) {
				resultPanel = new AVMetaDataPanel(panel.browsePanel, panel.cache, panel.context, panel.typeFilter,
						panel.scheduler, panel.registry, panel.metadataReader, panel.playerFactory,
						panel.playerSettings, panel.playerState, panel.previewCache, currentPendingItem);

			} else if(category.equals(de.lanteno.content.MediaType.IMAGE)) {
				resultPanel = new ImageMetaDataPanel(panel.browsePanel, panel.cache, panel.context, panel.typeFilter,
						panel.scheduler, panel.registry, panel.metadataReader, panel.playerFactory, currentPendingItem);

			} else {
				throw new IllegalStateException("content type not supported for metadata dialog " + mediaType);
			}

			panel.logger.debug("Panel created after {}", aStopwatch);
			panel.logger.debug("Created new panel {} for {}", resultPanel, currentPendingItem);

			panel.contentPanel.removeAll();

			/* keep the state of the previous panel for the new one */
			if(panel.currentPanel != null) {
				panel.pendingPosition = panel.currentPanel.getSelectedTab();
				panel.savedFirstIndex = panel.currentPanel.getDividerLocation2();
				panel.savedPanelIndex = panel.currentPanel.getDefaultTab();

				if(panel.currentPanel instanceof AVMetaDataPanel) {
					PlayerController controller = ((AVMetaDataPanel) panel.currentPanel).getDisplayName();
					// Filter classes are only taken from a controller that reports ready.
					if(controller != null && controller.isReady()) {
						panel.savedFilterClasses = panel.collectFilterClasses(controller);
						panel.logger.debug("storing filter option {}", panel.savedFilterClasses);
					}
				}
				panel.currentPanel.dispose();
			}

			/* add new panel and set as current panel/item */
			panel.currentPanel = resultPanel;
			panel.currentItem = currentPendingItem;

			// Always applied; pendingPosition defaults to 0.
			panel.currentPanel.setSelectedTab(panel.pendingPosition);
			if(panel.savedFirstIndex != -1) {
				panel.currentPanel.setDividerLocation2(panel.savedFirstIndex);
			}
			if(panel.savedPanelIndex != -1) {
				panel.currentPanel.removeAt(panel.savedPanelIndex);
			}

			// The overview is only set up while the detail panel is visible.
			if(resultPanel instanceof AVMetaDataPanel && panel.isVisible()) {
				ClassList classList = new ClassList();
				classList.types = panel.savedFilterClasses;
				((AVMetaDataPanel) resultPanel).updateOverview(classList);
			}

			panel.logger.debug("Player setActive after {}", aStopwatch);

			panel.contentPanel.add(resultPanel, "grow"); // MigLayout is the layout manager of the parent
			
			panel.showContent();

			panel.logger.debug("UI shown after {}", aStopwatch);

			panel.notifyItemChanged();

		} catch(Exception ex) {

			panel.logger.error("Error executing worker done to create new detail panel", ex);

			/* fall back to the no-item view */
			panel.setCurrentItem(null);
			
		} finally {
			panel.logger.debug("Done took {}", aStopwatch);
		}
	}

	@Override
	protected Object doInBackground() {
		return loadMetadata();
	}
}
