package de.lanteno.mediatool.filter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jdesktop.swingx.JXTable;

/**
 * A double click on a packet moves the panel's player to the packet's presentation time.
 */
class PacketMouseListener extends MouseAdapter {
	final AVMetaDataPanel owner;
	final PacketTableModel model;
	final JXTable table;

	PacketMouseListener(AVMetaDataPanel owner, PacketTableModel model, JXTable table) {
		this.owner = owner;
		this.model = model;
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			int row = table.rowAtPoint(e.getPoint());
			if (row >= 0) {
				// The view row differs from the model row once the table is sorted or filtered.
				owner.setPlayerPosition(model.getElement(table.convertRowIndexToModel(row)).getCodec().getPresentationTime());
			}
		}
	}
}
