/*
 * Component listener that re-lays out the scroll pane's view whenever the pane is resized, so the
 * view's layout manager arranges its contents for the new size.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

class ScrollPaneResizeListener extends ComponentAdapter {
    final JScrollPane scrollPane;
    final KeyframeTabListener listener;

    ScrollPaneResizeListener(KeyframeTabListener listener, JScrollPane scrollPane) {
        this.listener = listener;
        this.scrollPane = scrollPane;
    }

    @Override
    public void componentResized(ComponentEvent e) {

        AVMetaDataPanel.LOG.trace("Resized scrollpane: {}", e);

        scrollPane.getViewport().getView().doLayout();
    }
}
