/*
 * Reacts to tab changes in the metadata panel. The color panel is activated only while its view is
 * the selected tab. When the keyframe tab is selected and neither flag is set, the tab's contents
 * are replaced with a scrolling thumbnail grid that holds a progress bar, and a KeyframeExtractor
 * stored as panel.worker is started. When another tab is selected, any extraction held in
 * panel.keyframeExtractor is cancelled.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.mediatool.ThumbnailHelper;
import de.lanteno.process.Platform;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ProgressBarStyle;
import de.lanteno.swing.async.DpiScaler;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Builds the keyframe grid when its tab is selected and starts extraction. started stays true while
 * the extraction runs; once it has finished without being cancelled, the grid is not built again.
 */
public class KeyframeTabListener implements ChangeListener {
    /**
     * Not set in this class. While it is true, selecting the keyframe tab does not rebuild the
     * grid.
     */
    boolean finished;
    /**
     * Set true as soon as a build starts, so further change events cannot start a second
     * extraction.
     */
    boolean started;
    final JTabbedPane tabs;
    final JPanel tabPanel;
    public final AVMetaDataPanel panel;

    KeyframeTabListener(AVMetaDataPanel panel, JTabbedPane tabs, JPanel tabPanel) {
        this.panel = panel;
        this.tabs = tabs;
        this.tabPanel = tabPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {

        // With no color panel, this step is skipped.
        if(panel.colorPanel != null) {
            if(tabs.getSelectedComponent() == panel.colorPanel.getView()) {
                panel.colorPanel.activate();
            }
            else {
                panel.colorPanel.deactivate();
            }
        }

        if(!finished && !started && tabs.getSelectedComponent() == tabPanel) {
            started = true;
            // Drops whatever the tab showed before, such as a grid from an earlier run.
            tabPanel.removeAll();

            JPanel displayPanel = new JPanel();

            Dimension2 displaySize = ThumbnailHelper.getDisplaySize(panel.technicalMetadata.getMainVideoStream());
            JProgressBar searchProgressBar = ComponentUtils.createProgressBar(ProgressBarStyle.BARS);
            JPanel progressWrapper = new JPanel(new MigLayout("fill"));
            progressWrapper.setBackground(tabPanel.getBackground());

            // Integer division truncates. For example, a width of 800 over a display width of 150
            // gives 5 columns. The large count divides by the display height, not the width.
            int smallColCount = ThumbnailHelper.DEFAULT_WIDTH / displaySize.getWidth();
            int largeColCount = ThumbnailHelper.LARGE_WIDTH / displaySize.getHeight();

            // The grid uses the small column count and the video's aspect ratio, with 2-pixel
            // gaps.
            CellGridLayout layout = new CellGridLayout(smallColCount, displaySize.getAspectRatio());
            layout.setHorizontalGap(2);
            layout.setVerticalGap(2);
            displayPanel.setLayout(layout);

            progressWrapper.add(searchProgressBar, "center");
            // The progress wrapper is the grid's first cell. Both the grid panel and the wrapper
            // are handed to the extractor below.
            displayPanel.add(progressWrapper, "");

            displayPanel.validate();

            JScrollPane scrollPane = new JScrollPane(displayPanel);
            // Re-lays out the grid whenever the scroll pane changes size.
            scrollPane.addComponentListener(new ScrollPaneResizeListener(this, scrollPane));
            scrollPane.setWheelScrollingEnabled(true);
            // With no horizontal bar and an always-shown vertical bar, the viewport width stays
            // fixed whether or not the content overflows.
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

            // The wheel and arrow step is 20 pixels on Windows and 10 elsewhere, both scaled for
            // DPI.
            if(Platform.isWindows()) {
                scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(20));
            }
            else {
                scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(10));
            }

            tabPanel.add(scrollPane, "grow");

            VideoStream videoStream = panel.technicalMetadata.getMainVideoStream();

            // The worker is stored on the panel and receives both column counts, the main video
            // stream and the components built above.
            panel.worker = new KeyframeExtractor(this, largeColCount, smallColCount, videoStream, displayPanel, progressWrapper);
            panel.worker.execute();
        }
        else {
            // Reselecting the keyframe tab while started is set falls through here and does
            // nothing.
            if(tabs.getSelectedComponent() != tabPanel) {
                // Leaving the tab stops any extraction held in panel.keyframeExtractor; the
                // extractor's done() then clears started, so returning to the tab starts again.
                boolean extractionRunning = panel.keyframeExtractor != null;

                if(extractionRunning) {
                    AVMetaDataPanel.LOG.debug("Stopping keyframes extraction for {} because keyframe tab is no longer shown", panel.metadataSource);
                    panel.keyframeExtractor.cancel();
                }
            }
        }
    }
}
