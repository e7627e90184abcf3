/*
 * Forces the scroll pane's view to lay itself out again whenever the pane is resized, so the
 * view's layout sees the new viewport size.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

class ScrollPaneResizeListener extends ComponentAdapter {

	final JScrollPane scrollPane;

	ScrollPaneResizeListener(KeyframeTabListener parent, JScrollPane scrollPanep) {
		this.scrollPane = scrollPanep;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		MediaPanel.log.trace("Resized scrollpane: {}", e);
		// The view is read on each event, so it follows any later replacement of the viewport's
		// view.
		Component view = (Component) scrollPane.getViewport().getView();
		view.doLayout();
	}
}
