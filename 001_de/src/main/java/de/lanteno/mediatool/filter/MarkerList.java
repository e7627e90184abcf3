/*
 * Marker list for the metadata panel that shows each marker's description as a tooltip,
 * abbreviated at the end to a length of 100; rows without a description get no tooltip.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.TextUtils.AbbreviationPosition;
import de.lanteno.media.components.metadata.Marker;

import java.awt.event.MouseEvent;

import javax.swing.ListModel;

import org.jdesktop.swingx.JXList;

class MarkerList extends JXList {

	final MetadataPanel owner;

	MarkerList(MetadataPanel owner, ListModel model) {
		super(model);
		this.owner = owner;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
        // The row is read from the panel's markerListModel, not from this list's own model; a
        // point outside every row (index -1) or an index past that model's size gives no tooltip.
        int index = locationToIndex(e.getPoint());
        if (index < 0 || index >= owner.markerListModel.getSize()) {
            return null;
        }
        Marker marker = (Marker) owner.markerListModel.getElementAt(index);
        String description = marker.getDescription();
        if (description != null) {
            return LineSeparators.truncate(description, 100, AbbreviationPosition.END);
        }
        return null;
	}
}
