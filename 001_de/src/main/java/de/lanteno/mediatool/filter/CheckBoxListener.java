package de.lanteno.mediatool.filter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Repaints the thumbnail list when the checkbox of one of its cells is toggled, since the list
 * paints the cell's checkbox itself.
 */
class CheckBoxListener implements ItemListener {

	final ThumbnailCell cell;
	final ThumbnailList owner;
	final ViewItem item;

	CheckBoxListener(ThumbnailCell cell, ThumbnailList owner, ViewItem item) {
		this.cell = cell;
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		owner.repaint();
	}
}
