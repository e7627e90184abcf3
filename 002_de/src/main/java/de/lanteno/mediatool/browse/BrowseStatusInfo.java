package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.StatusMessage;
import de.lanteno.core.ByteSizeFormat;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import javax.swing.Icon;
import javax.swing.ListSelectionModel;

/**
 * Status message giving item count and total size, selection count and size, and a warning when
 * the item limit is exceeded.
 */
class BrowseStatusInfo extends StatusMessage {

  private long totalSize;
  private long selectedSize;
  private int itemCount;
  private int selectedCount;
  final BrowsePanel browser;

  BrowseStatusInfo(BrowsePanel browser) {
    this.browser = browser;
  }

  /**
   * Update the item and size totals.
   */
  final void updateTotals() {
    // Sizes are summed over visible items, each view index mapped to its model index.
    itemCount = browser.getVisibleCount();
    totalSize = 0;
    for (int viewIndex = 0; viewIndex < itemCount; viewIndex++) {
      int modelIndex = browser.toModelIndex(viewIndex);
      ViewItem item = browser.source.getItem(modelIndex);
      totalSize += item.getSizeBytes();
    }
  }

  /**
   * Update the selection totals.
   */
  final void updateSelectionTotals() {
    // Only indices between the lowest and highest selected ones are walked.
    ListSelectionModel model = browser.getSelectionModel();
    selectedCount = 0;
    selectedSize = 0;
    if (!model.isSelectionEmpty()) {
      for (int selectionIndex = model.getMinSelectionIndex(); selectionIndex <= model.getMaxSelectionIndex(); selectionIndex++) {
        int modelIndex = browser.toModelIndex(selectionIndex);
        try {
          ViewItem item = browser.source.getItem(modelIndex);
          if (model.isSelectedIndex(selectionIndex)) {
            selectedCount++;
            selectedSize += item.getSizeBytes();
          }
        } catch (IndexOutOfBoundsException e) {
          BrowsePanel.LOG.warn("MDT-1036-like error: selection model: " + model + ", current index: " + selectionIndex + ", modelIndex: " + modelIndex
              + ", browse model: " + browser.source);
        }
      }
    }
  }

  /**
   * Returns an icon relating to the information in this component or null if no icon is applicable.
   * 
   * @return Icon
   */
  @Override
  public Icon getIcon() {
    // The warning icon is returned only when the item limit was exceeded; otherwise there is no
    // icon.
    if (browser.maxExceeded) {
      return SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.onHoverStart(), Size.REGULAR, ThemeConstants.RED);
    }
    return null;
  }

  /**
   * Returns a message string relating to the information in this component.
   * 
   * @return java.lang.String
   */
  @Override
  public String getMessage() {
    StringBuilder sb = new StringBuilder();
    // The layout is "<count> <Item or Items> (<size>)", then ", <count> <Selected> (<size>)" when
    // something is selected. Exactly 1 takes the singular word.
    if (itemCount != 0) {
      sb.append(itemCount).append(" " + ((itemCount == 1) ? Resources.getString("BrowsePanel.StatusMessage.Item") : Resources.getString("BrowsePanel.StatusMessage.Items")) + " (")
          .append(ByteSizeFormat.forSize(totalSize).format(totalSize, 2)).append(")");
      if (selectedCount > 0) {
        sb.append(", ").append(selectedCount).append(" " + Resources.getString("BrowsePanel.StatusMessage.Selected") + " (")
            .append(ByteSizeFormat.forSize(selectedSize).format(selectedSize, 2)).append(")");
      }
      // The limit warning is appended only when there are items; with zero items only the no-match
      // text is shown.
      if (browser.maxExceeded) {
        sb.append(", " + Resources.getString("Browser.Warnings.MaxItemsExceeded.ShortText"));
      }
    } else {
      sb.append(Resources.getString("BrowsePanel.StatusMessage.NoMatchingItems"));
    }
    return sb.toString();
  }

  /**
   * Returns the message, so logging this object shows the status text.
   */
  public String toString() {
    return getMessage();
  }
}
