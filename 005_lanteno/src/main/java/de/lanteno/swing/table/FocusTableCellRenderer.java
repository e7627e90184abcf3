/*
 * Renders table cells as a label and sets its foreground, background and border on every call. The
 * choice comes from the drop location, the selection, keyboard focus and look-and-feel defaults.
 * Colours set from outside are kept in separate fields, so each render can fall back to them.
 * paintBorder later reads the selection flag stored during rendering and draws an extra bottom
 * line.
 */
package de.lanteno.swing.table;

import de.lanteno.swing.Theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.geom.Rectangle2D;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;

public class FocusTableCellRenderer extends DefaultTableCellRenderer {
  private static final Border emptyBorder = new EmptyBorder(1, 1, 1, 1);

  // remember the colors set from outside, since rendering overwrites the
  // component colors on each call
  private Color foregroundColor;
  private Color backgroundColor;

  private Border focusBorder;
  private Border noFocusBorder;

  /**
   * Holds the effective selection state of the last render, which also counts a drop-target cell;
   * paintBorder reads it.
   */
  private boolean dropHighlight;

  @Override
  public void setForeground(Color c) {
    // The colour is recorded here, while rendering calls super.setForeground, so a render never
    // replaces the recorded value.
    super.setForeground(c);
    foregroundColor = c;
  }

  @Override
  public void setBackground(Color c) {
    super.setBackground(c);
    backgroundColor = c;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus,
      int row, int column) {
    if (table == null) {
      return this;
    }
    Color fg = null;
    Color bg = null;

    JTable.DropLocation dropLocation = table.getDropLocation();
    // Only a drop onto the cell counts; insert-row and insert-column drops leave the colours
    // alone.
    if (dropLocation != null
        && !dropLocation.isInsertRow()
        && !dropLocation.isInsertColumn()
        && dropLocation.getRow() == row
        && dropLocation.getColumn() == column) {

      fg = UIManager.getColor("Table.dropCellForeground"); //$NON-NLS-1$
      bg = UIManager.getColor("Table.dropCellBackground"); //$NON-NLS-1$

      // Marking the drop cell as selected sends it through the selection branch. There, drop
      // colours that are null fall back to the table's selection colours.
      isSelected = true;
    }

    dropHighlight = isSelected;

    if (isSelected) {
      if (UIManager.getBoolean("Table.drawInactiveBackground")) {
        // only draw accordingly if focus is not on table
        boolean ownsKeyboardFocus = (KeyboardFocusManager
            .getCurrentKeyboardFocusManager().getPermanentFocusOwner() == table);
        // Inactive colours apply only when neither the table nor its editor holds focus, and they
        // replace any drop colours chosen above.
        if (!ownsKeyboardFocus
            && (table.getEditorComponent() == null || !table.getEditorComponent().hasFocus())) {
          fg = UIManager.getColor("Table.inactiveTextForeground"); //$NON-NLS-1$
          bg = UIManager.getColor("Table.inactiveTextBackground"); //$NON-NLS-1$
        }
      }
      super.setForeground(fg == null ? table.getSelectionForeground() : fg);
      super.setBackground(bg == null ? table.getSelectionBackground() : bg);
    } else {
      bg = backgroundColor != null ? backgroundColor : table.getBackground();

      // The alternate colour only replaces a background that is missing or comes from the look and
      // feel, so an application colour wins. For example, row 3 gives 3 % 2 = 1 and takes the
      // alternate colour, while row 4 keeps bg.
      if (bg == null || bg instanceof javax.swing.plaf.UIResource) {
        Color alternateColor = UIManager.getColor("Table.alternateRowColor");
        if (alternateColor != null && row % 2 != 0) {
          bg = alternateColor;
        }
      }
      super.setForeground(foregroundColor != null ? foregroundColor : table.getForeground());
      super.setBackground(bg);
    }

    setFont(table.getFont());

    if (hasFocus) {
      if (UIManager.getBoolean("Table.drawFocusBorder")) {
        setBorder(resolveFocusBorder(isSelected));
      } else {
        setBorder(resolveNoFocusBorder());
      }

      // Focus-cell colours are used only for unselected editable cells and override the colours
      // set above.
      if (!isSelected && table.isCellEditable(row, column)) {
        Color col;
        col = UIManager.getColor("Table.focusCellForeground");
        if (col != null) {
          super.setForeground(col);
        }
        col = UIManager.getColor("Table.focusCellBackground");
        if (col != null) {
          super.setBackground(col);
        }
      }
    } else {
      setBorder(resolveNoFocusBorder());
    }

    setValue(value);

    return this;
  }

  /**
   * Tries, in order, the border from setFocusBorder, then the selected-cell border when the cell
   * is selected, then the general focus border; the result can be null.
   */
  private Border resolveFocusBorder(boolean isSelected) {
    if (focusBorder != null) {
      return focusBorder;
    }
    Border b = null;
    if (isSelected) {
      b = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
    }
    if (b == null) {
      b = UIManager.getBorder("Table.focusCellHighlightBorder");
    }//$NON-NLS-1$
    return b;
  }

  public void setFocusBorder(Border b) {
    focusBorder = b;
  }

  /**
   * Falls back from the explicit border to the look-and-feel no-focus border and then to the
   * one-pixel empty border, so it never returns null.
   */
  private Border resolveNoFocusBorder() {
    if (noFocusBorder != null) {
      return noFocusBorder;
    }

    Border border = UIManager.getBorder("Table.cellNoFocusBorder");
    if (border != null) {
      return border;
    }

    return emptyBorder;
  }

  public void setNoFocusBorder(Border noFocusBorder) {
    this.noFocusBorder = noFocusBorder;
  }

  @Override
  protected void paintBorder(Graphics g) {
    if (dropHighlight) {
      // Drawing on a copy keeps the colour change from reaching the border painted afterwards.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setColor(Theme.WHITE_25);
      g2.fill(new Rectangle2D.Float(0, getHeight() - 1, getWidth(), 1));
      g2.dispose();
    }
    super.paintBorder(g);
  }
}
