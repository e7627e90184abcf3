/*
 * Whenever the scroll pane is resized, lays out the component shown in its viewport again, and
 * logs the event at trace level.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

class ScrollPaneResizeListener extends ComponentAdapter {

	final JScrollPane scrollPane;
	final TabChangeListener parent;

	ScrollPaneResizeListener(TabChangeListener parent, JScrollPane scrollPane) {
		this.parent = parent;
		this.scrollPane = scrollPane;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		AVMetaDataPanel.LOG.trace("Resized scrollpane: {}", e);
		// Calling doLayout on the view makes it arrange its children at once.
		scrollPane.getViewport().getView().doLayout();
	}
}
