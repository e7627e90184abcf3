/*
 * Diagnostic action that logs three selection models at info level, in turn: the browser's active
 * model, the grid view's and the table view's. For each one it logs the model itself, then each
 * selected index with its model index and item name, one line per item.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.ViewItem;

public class DumpSelectionAction extends AbstractAction {

  final BrowsePanel browser;

  public DumpSelectionAction(BrowsePanel browser) {
    this.browser = browser;
  }

  public void actionPerformed(ActionEvent event) {
    BrowsePanel.LOG.info("Active selection model: {}", browser.getSelectionModel());
    StringBuilder sb = new StringBuilder();
    dumpSelection(browser.getSelectionModel(), sb);
    BrowsePanel.LOG.info("Active selection:\n{}", sb);

    ListSelectionModel gridViewModel = browser.gridView.getSelectionModel();
    BrowsePanel.LOG.info("Grid selection model: {}", gridViewModel);
    sb = new StringBuilder();
    dumpSelection(gridViewModel, sb);
    BrowsePanel.LOG.info("Grid selection:\n{}", sb);

    ListSelectionModel tableViewModel = browser.table.getSelectionModel();
    BrowsePanel.LOG.info("Table selection model: {}", tableViewModel);
    sb = new StringBuilder();
    dumpSelection(tableViewModel, sb);
    BrowsePanel.LOG.info("Table selection:\n{}", sb);
  }

  private void dumpSelection(ListSelectionModel model, StringBuilder sb) {
    // Walks from the lowest to the highest selected index and skips gaps, so a non-contiguous
    // selection lists only the selected rows.
    for (int selectionIndex = model.getMinSelectionIndex(); selectionIndex <= model.getMaxSelectionIndex(); selectionIndex++) {
      if (model.isSelectedIndex(selectionIndex)) {
        // The same browser index mapping is applied to all three models.
        int modelIndex = browser.toModelIndex(selectionIndex);
        ViewItem item = browser.getItem(selectionIndex);
        sb.append("viewIndex=" + selectionIndex + ", modelIndex=" + modelIndex + ", item=" + item.getName() + "\n");
      }
    }
  }

}
