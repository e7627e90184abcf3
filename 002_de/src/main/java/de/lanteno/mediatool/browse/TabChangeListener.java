/*
 * Reacts to tab switches in the metadata panel. The color panel is active only while its tab is
 * shown. The first time the key-frame tab is shown, it builds a scrollable thumbnail grid with a
 * progress indicator and starts a KeyFrameExtractor. The extracting flag is set here, and the
 * extractor's done method sets extractionDone and clears extracting, so a second extraction never
 * starts.
 */
package de.lanteno.mediatool.browse;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.swing.SpinnerStyle;
import de.lanteno.swing.SwingHelper;

import net.miginfocom.swing.MigLayout;

class TabChangeListener implements ChangeListener {

	final AVMetaDataPanel owner;
	final JTabbedPane tabs;
	final JPanel tabPanel;

	boolean extractionDone;

	TabChangeListener(AVMetaDataPanel owner, JTabbedPane tabs,
			JPanel tabPanel) {
		this.owner = owner;
		this.tabs = tabs;
		this.tabPanel = tabPanel;
	}

	boolean extracting;

	@Override
	public void stateChanged(ChangeEvent e) {
		if (owner.colorPanel != null) {
			if (tabs.getSelectedComponent() == owner.colorPanel.getPanel()) {
				owner.colorPanel.activate();
			} else {
				owner.colorPanel.deactivate();
			}
		}
		// Both flags must be false, so returning to the tab during or after extraction leaves the
		// grid as it is.
		if (!extractionDone && !extracting && tabs.getSelectedComponent() == tabPanel) {
			extracting = true;
			tabPanel.removeAll();

			final JPanel overview = new JPanel();
			Dimension2 thumbnailSize = owner.getThumbnailSize();

			JProgressBar progressBar = SwingHelper.createProgressBar(SpinnerStyle.BARS);
			final JPanel progressPanel = new JPanel(new MigLayout("fill"));
			progressPanel.setBackground(tabPanel.getBackground());

			// grid sized for an area of about 460 x 1000 pixels
			int cols = 460 / thumbnailSize.getWidth();
			int rows = 1000 / thumbnailSize.getHeight();

			CellGridLayout cellGrid = new CellGridLayout(cols, thumbnailSize.getAspectRatio());
			cellGrid.setHorizontalGap(2);
			cellGrid.setVerticalGap(2);
			overview.setLayout(cellGrid);

			progressPanel.add(progressBar, "center");
			overview.add(progressPanel, "");
			overview.validate();

			final JScrollPane scrollPane = new JScrollPane(overview);
			// The resize listener lays out the grid again whenever the scroll pane changes size.
			scrollPane.addComponentListener(new ScrollPaneResizeListener(TabChangeListener.this, scrollPane));

			scrollPane.setWheelScrollingEnabled(true);
			// Only vertical scrolling is offered, and the vertical bar is always shown.
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.getVerticalScrollBar().setUnitIncrement(10);
			tabPanel.add(scrollPane, "grow");

			VideoTrack videoTrack = owner.technicalData.getVideoTrack();

			KeyFrameExtractor keyFrameExtractor = new KeyFrameExtractor(this, rows, cols, videoTrack,
					thumbnailSize, overview, progressPanel);

			// execute returns at once, and thumbnails arrive later through the extractor's process
			// method.
			keyFrameExtractor.execute();
		}
	}
}
