/*
 * A text field that edits an item's name inside a grid cell and ignores the size it is given,
 * pinning itself to a one-row strip at the bottom of the cell. Its bounds depend on fixedCellWidth
 * and fixedCellHeight, which ListCellEditor copies from the list before delegating.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

class EditorTextField extends JTextField {

  private final int rowHeight;
  int fixedCellWidth;
  int fixedCellHeight;

  public EditorTextField() {
    super();
    setBorder(BorderFactory.createEmptyBorder(ItemGrid.borderInsets.top, ItemGrid.borderInsets.left, ItemGrid.borderInsets.bottom, ItemGrid.borderInsets.right));
    setBackground(DarkLookAndFeel.FIELD_BACKGROUND);
    FontMetrics fontMetrics = getFontMetrics(ItemGrid.defaultFont);
    // One text row: the vertical border insets plus the grid font's largest ascent and descent,
    // computed once from ItemGrid.defaultFont.
    rowHeight = ItemGrid.borderInsets.top + ItemGrid.borderInsets.bottom + fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
  }

  @Override
  public void setBounds(Rectangle r) {
    Rectangle r2 = new Rectangle(r);
    // Only the location of r is kept; width becomes the cell width minus the horizontal outer
    // insets.
    r2.setSize(fixedCellWidth - ItemGrid.outerInsets.left - ItemGrid.outerInsets.right, rowHeight);
    // Puts the field's bottom edge at the cell height minus the bottom outer inset; a 160x200 cell
    // with outer insets of 4 and rowHeight 20 gives 152x20 at offset (4, 176).
    r2.translate(ItemGrid.outerInsets.left, fixedCellHeight - ItemGrid.outerInsets.bottom - rowHeight);
    super.setBounds(r2);
  }

}
