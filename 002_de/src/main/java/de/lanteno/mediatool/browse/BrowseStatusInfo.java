/*
 * Builds the browse panel's status-bar text from counts and byte totals cached in four fields.
 * resetMessage recomputes the visible item count and total size, and update recomputes the
 * selected count and size. getMessage only formats the cached values, so both recompute methods
 * must run before the text reflects the current state.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.StatusMessage;
import de.lanteno.content.ByteUnit;

import javax.swing.ListSelectionModel;

/**
 * Status message giving item count and total size, selection count and size.
 */
public class BrowseStatusInfo extends StatusMessage {

  private long totalSize;
  private long selectedSize;
  private int itemCount;
  private int selectedCount;
  final BrowsePanel browser;

  public BrowseStatusInfo(BrowsePanel browser) {
    this.browser = browser;
  }

  /**
   * Update the item and size totals.
   */
  public final void resetMessage() {
    itemCount = browser.getVisibleCount();
    totalSize = 0;
    // Each visible row is turned into a model index before the lookup, because browseModel.getItem
    // takes model positions.
    for (int viewIndex = 0; viewIndex < itemCount; viewIndex++) {
      int modelIndex = browser.toModelIndex(viewIndex);
      ViewItem item = browser.browseModel.getItem(modelIndex);
      totalSize += item.getSize();
    }
  }

  /**
   * Update the selection totals.
   */
  public final void update() {
    ListSelectionModel model = browser.getSelectionModel();
    selectedCount = 0;
    selectedSize = 0;
    if (!model.isSelectionEmpty()) {
      // Every index between the lowest and highest selected view index is scanned, but only the
      // selected ones are counted. A selection of rows 2 and 5 tests rows 2 through 5 and counts
      // two.
      for (int selectionIndex = model.getMinSelectionIndex(); selectionIndex <= model.getMaxSelectionIndex(); selectionIndex++) {
        int modelIndex = browser.toModelIndex(selectionIndex);
        try {
          ViewItem item = browser.browseModel.getItem(modelIndex);
          if (model.isSelectedIndex(selectionIndex)) {
            selectedCount++;
            selectedSize += item.getSize();
          }
        } catch (IndexOutOfBoundsException e) {
          BrowsePanel.LOG.warn("MDT-1036-like error: selection model: " + model + ", current index: " + selectionIndex + ", modelIndex: " + modelIndex
              + ", browse model: " + browser.browseModel);
        }
      }
    }
  }

  /**
   * Returns a message string relating to the information in this component.
   * 
   * @return java.lang.String
   */
  @Override
  public String getMessage() {
    StringBuilder sb = new StringBuilder();
    // With no visible items, only the no-match text is shown, whatever the selection; a count of
    // exactly one uses the singular label.
    if (itemCount != 0) {
      sb.append(itemCount).append(" " + ((itemCount == 1) ? Resources.getText("BrowsePanel.StatusMessage.Item") : Resources.getText("BrowsePanel.StatusMessage.Items")) + " (")
          .append(ByteUnit.forSize(totalSize).format(totalSize, 2)).append(")");
      if (selectedCount > 0) {
        sb.append(", ").append(selectedCount).append(" " + Resources.getText("BrowsePanel.StatusMessage.Selected") + " (")
            .append(ByteUnit.forSize(selectedSize).format(selectedSize, 2)).append(")");
      }
    } else {
      sb.append(Resources.getText("BrowsePanel.StatusMessage.NoMatchingItems"));
    }
    return sb.toString();
  }

  public String toString() {
    return getMessage();
  }
}
