/*
 * Holds the checkbox of one grid item; the checkbox starts checked, takes its preferred size and
 * reports changes to a SelectionToggleListener for this cell and item.
 */
package de.lanteno.mediatool.browse;

import javax.swing.JCheckBox;

class GridCell {
	private int cellX;
	private int cellY;
	private int cellWidth;
	private int cellHeight;
	JCheckBox checkBox;
	private int innerLeft;
	private int innerTop;
	private TextPaintInfo layout;

	final ItemGrid grid;

	private GridCell(ItemGrid grid, ViewItem item) {
		this.grid = grid;

		this.checkBox = new JCheckBox();
		checkBox.setSelected(true);
		checkBox.setSize(checkBox.getPreferredSize());
		checkBox.addItemListener(new SelectionToggleListener(this, grid, item));
	}

}
