/*
 * Table cell renderer for rows whose cell value is the ViewItem itself. It asks the matching
 * column spec in ColumnRegistry for the display value, then lets the focus-aware base renderer
 * draw that value, with a tooltip from TooltipFormatter when tooltips are enabled.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.swing.table.FocusTableCellRenderer;

public class ItemCellRenderer extends FocusTableCellRenderer {

  private final static Logger logger = LoggerFactory.getLogger(ItemCellRenderer.class);

  private final boolean showTooltips;

  public ItemCellRenderer() {
    this(false);
  }

  public ItemCellRenderer(boolean showTooltips) {
    this.showTooltips = showTooltips;
    setVerticalTextPosition(JLabel.BOTTOM);
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
   * java.lang.Object, boolean, boolean, int, int)
   */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // Any other value is drawn as it is; at debug level a stack trace is logged to show where it
    // came from.
    if (!(value instanceof ViewItem)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unsupported value " + value, new Exception());
      }
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
    ViewItem item = (ViewItem) value;

    // ColumnRegistry is indexed by model column, so the view index must be converted once columns
    // have been moved or hidden.
    int modelColumn = table.convertColumnIndexToModel(column);
    Object obj = ColumnRegistry.columns.get(modelColumn).getValue(item, table.getColumnModel().getColumn(column).getWidth());

    if (showTooltips) {
      setToolTipText(TooltipFormatter.format(item).toString());
    }

    return super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
  }
}
