package de.lanteno.mediatool.filter;

import de.lanteno.content.ByteUnit;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.StatusMessage;

import javax.swing.ListSelectionModel;

/**
 * The browse panel's status message: item count and total size of the visible items, then the
 * count and size of the selected ones. resetMessage recounts the visible items, update recounts
 * the selection.
 */
public class StatusBar extends StatusMessage {

    private final BrowsePanel browser;
    private int itemCount;
    private long totalSize;
    private int selectedCount;
    private long selectedSize;

    StatusBar(BrowsePanel browser) {
        this.browser = browser;
    }

    void resetMessage() {
        itemCount = browser.getVisibleCount();
        totalSize = 0;
        for (int viewIndex = 0; viewIndex < itemCount; viewIndex++) {
            totalSize += browser.getItem(viewIndex).getSize();
        }
    }

    void update() {
        ListSelectionModel model = browser.getSelectionModel();
        selectedCount = 0;
        selectedSize = 0;
        if (!model.isSelectionEmpty()) {
            for (int viewIndex = model.getMinSelectionIndex(); viewIndex <= model.getMaxSelectionIndex(); viewIndex++) {
                if (model.isSelectedIndex(viewIndex)) {
                    selectedCount++;
                    selectedSize += browser.getItem(viewIndex).getSize();
                }
            }
        }
    }

    @Override
    public String getMessage() {
        if (itemCount == 0) {
            return Resources.getText("BrowsePanel.StatusMessage.NoMatchingItems");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(itemCount).append(' ')
                .append(Resources.getText(itemCount == 1 ? "BrowsePanel.StatusMessage.Item" : "BrowsePanel.StatusMessage.Items"))
                .append(" (").append(ByteUnit.forSize(totalSize).format(totalSize, 2)).append(')');
        if (selectedCount > 0) {
            sb.append(", ").append(selectedCount).append(' ').append(Resources.getText("BrowsePanel.StatusMessage.Selected"))
                    .append(" (").append(ByteUnit.forSize(selectedSize).format(selectedSize, 2)).append(')');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
