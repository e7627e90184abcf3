/*
 * Turns a left-button double click on the marker list into a call to the panel's onMarkerActivated
 * with the marker under the pointer, after the base handler has seen the event.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.swing.listener.AbstractMouseHandler;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXList;

class MarkerMouseAdapter extends AbstractMouseHandler {

	final JXList list;
	final MetadataPanel owner;

	MarkerMouseAdapter(MetadataPanel owner, JXList list) {
		this.owner = owner;
		this.list = list;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The base handler runs first; if it consumed the event, nothing further happens here.
		super.mouseClicked(e);

		if (!e.isConsumed() && SwingUtilities.isLeftMouseButton(e)) {
			MetadataPanel.log.debug("marker list click: count=" + e.getClickCount() + ", button=" + e.getButton());
			// Only a click count of exactly 2 activates a marker; a triple click (count 3) is
			// ignored.
			if (e.getClickCount() == 2) {
				int row = list.locationToIndex(e.getPoint());

				// no marker under the pointer
				if (row < 0) {
					return;
				}

                Marker m = (Marker) list.getModel().getElementAt(row);
                owner.onMarkerActivated(m);
			}
		}
	}
}
