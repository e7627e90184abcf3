/*
 * Text field used to edit an item's label, sized to one line of the default font plus the table
 * cell's no-focus border insets. It positions itself along the bottom of the grid cell, ignoring
 * the width and height it is offered.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import sun.swing.DefaultLookup;

class ItemCellEditorField extends JTextField {

    private final int editorHeight;

    int cellWidth;
    int cellHeight;

    ItemCellEditorField() {
        setAlignmentY(0.0f);
        // Borrows the insets of the table's "Table.cellNoFocusBorder" from the look-and-feel
        // defaults and applies them as an empty border of the same size.
        Border b = DefaultLookup.getBorder(this, getUI(), "Table.cellNoFocusBorder");
        Insets insets = b.getBorderInsets(this);
        setBorder(new EmptyBorder(insets));
        setBackground(DarkLookAndFeel.translucentSelectionColor);

        FontMetrics fontMetrics = getFontMetrics(UIManager.getFont("defaultFont"));
        // For example, insets of 1 top and 1 bottom with a font height of 16 give an editorHeight
        // of 18.
        editorHeight = insets.top + insets.bottom + fontMetrics.getHeight();
    }

    /*
     * places the editor at the bottom of the cell, using the cell dimensions as set.
     */
    @Override
    public void setBounds(Rectangle r) {
        // Keeps the incoming origin, replaces the size, then shifts the bounds. With a cell 200
        // wide, CELL_INSETS left 5 and right 5, the editor is 190 wide. It is moved right by 5 and
        // down by cellHeight minus the bottom inset minus editorHeight, so its lower edge rests on
        // the cell's bottom inset.
        Rectangle bounds = new Rectangle(r);
        int w = cellWidth - ItemGrid.CELL_INSETS.left - ItemGrid.CELL_INSETS.right;
        bounds.setSize(w, editorHeight);
        bounds.translate(ItemGrid.CELL_INSETS.left, cellHeight - ItemGrid.CELL_INSETS.bottom - editorHeight);

        super.setBounds(bounds);
    }

};
