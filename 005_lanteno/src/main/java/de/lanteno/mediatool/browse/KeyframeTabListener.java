/*
 * Reacts to tab changes in the media panel. It activates or deactivates the player tab to match
 * the selection. When the keyframe tab is shown and no build is running or finished, it lays out a
 * scrollable thumbnail grid with a progress spinner and starts a KeyframeExtractionWorker. When
 * another tab is shown, it cancels any running keyframe extraction.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.range.TimeRange;
import de.lanteno.media.components.cache.CacheUtils;
import de.lanteno.mediatool.KeyframeLayout;
import de.lanteno.process.Platform;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.async.DpiScaler;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

class KeyframeTabListener implements ChangeListener {

	final JTabbedPane tabbedPane;
	final JPanel keyframePanel;
	final MediaPanel mediaPanel;
	/**
	 * Set by the worker's done after an uncancelled run, so a finished grid is not rebuilt on
	 * later visits.
	 */
	boolean stopped;
	/**
	 * Prevents a second worker from starting while one is still running. The worker's done clears
	 * it.
	 */
	boolean building;

	KeyframeTabListener(MediaPanel parent, JTabbedPane tabbedPanep, JPanel keyframePanelp) {
		this.tabbedPane = tabbedPanep;
		this.keyframePanel = keyframePanelp;
		this.mediaPanel = parent;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (mediaPanel.playerTab != null) {
			if (tabbedPane.getSelectedComponent() == mediaPanel.playerTab.getComponent()) {
				mediaPanel.playerTab.activate();
			} else {
				mediaPanel.playerTab.deactivate();
			}
		}
		// All three conditions must hold, so switching tabs during a build or after a completed
		// build does nothing here.
		if (!stopped && !building && tabbedPane.getSelectedComponent() == keyframePanel) {
			building = true;
			keyframePanel.removeAll();
			final JPanel keyframePositionPanel = new JPanel();
			final Dimension2 thumbnailDimension = CacheUtils.thumbnailSize(KeyframeLayout.SIZE,
					mediaPanel.mediaSource.getTimeRange());
			JProgressBar progressBar = ComponentUtils.createSpinningProgressBar(SpinnerStyle.BARS);
			JPanel progressPanel = new JPanel(new MigLayout("fill"));
			progressPanel.setBackground(keyframePanel.getBackground());
			// These counts come from the layout constants divided by the thumbnail size. Their
			// product is the number of frames the worker requests.
			final int rows = KeyframeLayout.WIDTH / thumbnailDimension.getWidth();
			final int columns = KeyframeLayout.HEIGHT / thumbnailDimension.getHeight();
			final KeyframeGridLayout keyframeLayout = new KeyframeGridLayout(rows,
					thumbnailDimension.toDimension());
			keyframeLayout.setHorizontalGap(2);
			keyframeLayout.setVerticalGap(2);
			keyframePositionPanel.setLayout(keyframeLayout);
			progressPanel.add(progressBar, "center");
			keyframePositionPanel.add(progressPanel, "");
			keyframePositionPanel.validate();
			final JScrollPane scrollPane = new JScrollPane(keyframePositionPanel);
			// Relays out the grid when the scroll pane is resized, so thumbnails reflow to the new
			// width.
			scrollPane.addComponentListener(new ScrollPaneResizeListener(this, scrollPane));
			scrollPane.setWheelScrollingEnabled(true);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.getVerticalScrollBar().setUnitIncrement(
					Platform.isWindows() ? DpiScaler.scale(20) : ScaleUtils
							.scale(10));
			keyframePanel.add(scrollPane, "grow");
			final TimeRange timeRange = mediaPanel.mediaSource.getTimeRange();
			mediaPanel.keyframeWorker = new KeyframeExtractionWorker(this, columns, rows, timeRange,
					keyframePositionPanel, progressPanel, keyframePanel);
			mediaPanel.keyframeWorker.execute();
		} else if (tabbedPane.getSelectedComponent() != keyframePanel && mediaPanel.keyframeListener != null) {
			MediaPanel.log.debug("Stopping keyframes extraction for {} because keyframe tab is no longer shown",
					mediaPanel.currentItem);
			mediaPanel.keyframeListener.cancel();
		}
	}

}
