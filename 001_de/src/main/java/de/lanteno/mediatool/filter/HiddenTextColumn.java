/*
 * Describes a table column that is hidden by default, shows each ViewItem's reel and sorts with
 * ViewItem.reelOrder, at a DPI-scaled preferred width of 100.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class HiddenTextColumn extends TableColumnSpec {
  final TableCellRenderer cellRenderer;

  HiddenTextColumn(String name, TableCellRenderer cellRenderer) {
    super(name);
    this.cellRenderer = cellRenderer;
  }

  @Override
  public void configureColumn(TableColumnExt column, ColumnContext context) {
    column.setPreferredWidth(DpiScaler.scale(100));
    column.setComparator(ViewItem.reelOrder);
    column.setCellRenderer(this.cellRenderer);
    column.setVisible(false);
    column.setIdentifier(name);
  }

  /**
   * The width argument is not read; the value is the reel alone.
   */
  @Override
  public Object getValue(ViewItem item, int defaultWidth) {
    return item.getReel();
  }
}
