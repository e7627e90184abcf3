/*
 * Mouse listener on a table of media samples that sends a position to the owning AVMetaDataPanel
 * on a double click.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.analysis.MediaSample;
import de.lanteno.media.av.analysis.VideoFrame;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jdesktop.swingx.JXTable;

/**
 * A double click on a frame or sample moves the panel's player to its presentation time.
 */
class FrameMouseListener extends MouseAdapter {
	final AVMetaDataPanel owner;
	final ItemTableModel model;
	final JXTable table;

	FrameMouseListener(AVMetaDataPanel owner, ItemTableModel model, JXTable table) {
		this.owner = owner;
		this.model = model;
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			int row = table.rowAtPoint(e.getPoint());
			// rowAtPoint gives -1 for a point below the last row. The view row is converted to the
			// model row because sorting or filtering in the JXTable can reorder rows.
			if (row >= 0) {
				MediaSample sample = model.getElement(table.convertRowIndexToModel(row));
				// Video frames pass the duration from their metadata, and all other samples pass
				// their timebase.
				owner.setPlayerPosition(sample instanceof VideoFrame
						? ((VideoFrame) sample).getMetadata().getDuration() : sample.getTimebase());
			}
		}
	}
}
