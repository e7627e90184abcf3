/*
 * Supplies the text field for editing a thumbnail's label in place. It has the list label's border
 * insets and is one text line tall, and it moves itself onto the label strip at the bottom of the
 * cell using the cell size its editor stores in it.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import sun.swing.DefaultLookup;

@SuppressWarnings("all")
class CellEditorField extends JTextField
{
    private final int editorHeight;

    int cellWidth;
    int cellHeight;

    public CellEditorField()
    {
        setAlignmentY(LEFT_ALIGNMENT);
        // Only the insets of the table's no-focus border are kept, so the typed text lines up with
        // the renderer's label without drawing that border.
        Border standardBorder = DefaultLookup.getBorder(this, getUI(), "Table.cellNoFocusBorder");
        Insets insets = standardBorder.getBorderInsets(this);
        setBorder(new EmptyBorder(insets));
        setBackground(DarkLookAndFeel.translucentSelectionColor);

        FontMetrics fm = getFontMetrics(ThumbnailList.labelFont);
        editorHeight = insets.top + insets.bottom + fm.getHeight();
    }

    // places the editor over the label area at the bottom of the cell
    @Override
    public void setBounds(Rectangle rect)
    {
        // Only the origin of rect is kept: for example, cellHeight 200, a bottom margin of 8 and
        // an editorHeight of 22 put the field 170 pixels below it.
        Rectangle bounds = new Rectangle(rect);
        bounds.setSize(cellWidth - ThumbnailList.cellMargin.left - ThumbnailList.cellMargin.right, editorHeight);
        bounds.translate(ThumbnailList.cellMargin.left, cellHeight - ThumbnailList.cellMargin.bottom - editorHeight);
        super.setBounds(bounds);
    }
}
