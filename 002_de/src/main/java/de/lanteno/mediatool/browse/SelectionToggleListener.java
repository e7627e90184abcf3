package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.ThumbnailCell;
import de.lanteno.mediatool.filter.ThumbnailList;
import de.lanteno.mediatool.filter.ViewItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Mirrors the checkbox into the list's markedItems and fires a one-index selection event unless
 * events are suppressed.
 */
public class SelectionToggleListener implements ItemListener {
	final ThumbnailList grid;
	final ViewItem item;
	final ThumbnailCell cell;

	public SelectionToggleListener(ThumbnailCell gridCell, ThumbnailList itemGrid, ViewItem viewItem) {
		cell = gridCell;
		grid = itemGrid;
		item = viewItem; // for view index resolution
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Model index of the item; it is -1 when the item is no longer in the model, and the event
		// is still fired.
		int index = cell.owner.indexOfItem(item);
		if(cell.checkBox.isSelected()) {
			cell.owner.markedItems.add(item);
		} else {
			cell.owner.markedItems.remove(item);
		}

		if(!cell.owner.ignoreChanges) {
			cell.owner.fireSelectionChanged(index, index, false);
		}
	}
}
