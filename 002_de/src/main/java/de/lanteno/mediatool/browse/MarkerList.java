/*
 * Marker list whose tooltip shows the hovered marker's description, cut at its end by
 * Interpolator.truncate with a limit of 100.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.TruncationSide;
import de.lanteno.media.components.metadata.Marker2;

import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

class MarkerList extends JList {
    final MetaDataPanel owner;

    MarkerList(final MetaDataPanel owner, ListModel dataModel) {
        super(dataModel);
        this.owner = owner;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        int index = locationToIndex(event.getPoint());
        // locationToIndex gives -1 for an empty list, and checking against the owner's model means
        // an index outside it yields no tooltip.
        if ((index < 0) || (index >= owner.markerModel.getSize())) {
            return null;
        }
        String text = ((Marker2) owner.markerModel
                .getElementAt(index)).getDescription();
        return (text != null) ? Interpolator.truncate(text, 100, TruncationSide.END) : null;
    }
}
