/*
 * Seeks the owning metadata panel's player when a packet row in the table is double-clicked. The
 * clicked view row is mapped to the model, its element is cast to Packet, and the codec's
 * presentation time is passed to setPlayerPosition.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.AVMetaDataPanel;
import de.lanteno.media.av.analysis.Packet;
import de.lanteno.swing.ArrayTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jdesktop.swingx.JXTable;

public class DoubleClickHandler extends MouseAdapter {
	final AVMetaDataPanel owner;

	final ArrayTableModel model;

	final JXTable table;

	public DoubleClickHandler(AVMetaDataPanel owner, ArrayTableModel model, JXTable table) {
		super();
		this.owner = owner;
		this.model = model;
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int clickCount = e.getClickCount();
		// Only a click count of exactly two acts, so single and triple clicks are ignored.
		if (clickCount == 2) {
			final int row = table.rowAtPoint(e.getPoint());
			// rowAtPoint returns -1 when the click falls outside any row, for example below the
			// last one.
			if (row < 0) return;
			// The view may be sorted or filtered, so the view index must be converted before it is
			// used to read the model.
			int modelRow = table.convertRowIndexToModel(row);
			Packet packet = (Packet) model.getElement(modelRow);
			owner.setPlayerPosition(packet.getCodec().getPresentationTime());
		}
	}
}
