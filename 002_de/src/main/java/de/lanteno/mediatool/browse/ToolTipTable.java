/*
 * Table whose tooltip describes the item under the mouse, formatted by TooltipFormatter, with the
 * row found through the browser's view-index lookup.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.TooltipFormatter;
import de.lanteno.mediatool.filter.ViewItem;

class ToolTipTable extends JXTable {

  final BrowsePanel browser;

  ToolTipTable(BrowsePanel browser, TableModel model) {
    super(model);
    this.browser = browser;
  }
  
  @Override
  public String getToolTipText(MouseEvent event) {
    int index = browser.viewIndexAt(event.getPoint());
    // -1 means there is no item under the pointer, and returning null makes Swing show no tooltip
    // there.
    if (index == -1) {
      return null;
    } else {
      // getItem maps the view index to the model.
      ViewItem item = browser.getItem(index);
      return TooltipFormatter.format(item).toString();
    }
  }
}
