/*
 * Provides a one-line text field whose height is the default font's line height plus the look and
 * feel's table-cell insets. Whenever bounds are set, it keeps the given origin, shifted right by
 * the grid's left padding. It sets its width to cellWidth minus the side padding and moves up so
 * its bottom edge sits at bottomY less the bottom padding. Callers set cellWidth and bottomY
 * before bounds are applied, since both start at zero.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import sun.swing.DefaultLookup;

/**
 * A text field that places itself at the bottom of a grid cell, inside the cell padding, whenever its bounds are set.
 */
class TableCellField extends JTextField {

	private final int cellHeight;
	int bottomY;
	int cellWidth;

	TableCellField() {
		super();
		setAlignmentY(0.0f);
		final Insets insets = DefaultLookup.getBorder(this, getUI(), "Table.cellNoFocusBorder").getBorderInsets(this);
		setBorder(new EmptyBorder(new Insets(insets.top, insets.left, insets.bottom, insets.right)));
		setBackground(DarkLookAndFeel.translucentSelectionColor);

		FontMetrics metrics = getFontMetrics(UIManager.getFont("defaultFont"));
		int height = insets.top + insets.bottom;
		height += metrics.getHeight();

		cellHeight = height;
	}

	@Override
	public void setBounds(Rectangle r) {
		final Rectangle bounds = new Rectangle(r);
		bounds.setSize(cellWidth - GridList.CELL_PADDING.left - GridList.CELL_PADDING.right, cellHeight);
		bounds.translate(GridList.CELL_PADDING.left, bottomY - GridList.CELL_PADDING.bottom - cellHeight);

		super.setBounds(bounds);
	}
}
