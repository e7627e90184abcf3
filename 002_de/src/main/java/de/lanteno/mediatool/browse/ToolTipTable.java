package de.lanteno.mediatool.browse;

import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Table whose tooltip describes the item under the pointer.
 */
class ToolTipTable extends JXTable {

  final BrowsePanel browser;

  ToolTipTable(BrowsePanel browser, TableModel model) {
    super(model);
    this.browser = browser;
  }
  
  @Override
  public String getToolTipText(MouseEvent event) {
    int index = browser.indexAtPoint(event.getPoint());
    // -1 means no row under the pointer; returning null shows no tooltip.
    if (index == -1) {
      return null;
    } else {
      ViewItem item = browser.source.getItem(browser.toModelIndex(index));
      return ToolTipFormatter.format(item).toString();
    }
  }
}
