/*
 * Describes a table column that is hidden by default, shows each ViewItem's scene and sorts with
 * ViewItem.sceneOrder, at a DPI-scaled preferred width of 100.
 */
package de.lanteno.mediatool.filter;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

import de.lanteno.swing.async.DpiScaler;

class HiddenValueColumn extends TableColumnSpec {
  final TableCellRenderer cellRenderer;

  HiddenValueColumn(String columnName, TableCellRenderer cellRenderer) {
    super(columnName);
    this.cellRenderer = cellRenderer;
  }

  @Override
  public void configureColumn(TableColumnExt column, ColumnContext context) {
    column.setPreferredWidth(DpiScaler.scale(100));
    column.setComparator(ViewItem.sceneOrder);
    column.setCellRenderer(this.cellRenderer);
    column.setVisible(false);
    column.setIdentifier(name);
  }

  /**
   * Returns the scene whatever the column width is; defaultWidth is not read.
   */
  @Override
  public Object getValue(ViewItem item, int defaultWidth) {
    return item.getScene();
  }
}
