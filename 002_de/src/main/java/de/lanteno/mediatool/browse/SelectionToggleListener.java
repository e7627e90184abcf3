package de.lanteno.mediatool.browse;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Mirrors the checkbox into the grid's selectedItems and fires a one-index selection event unless
 * events are suppressed.
 */
class SelectionToggleListener implements ItemListener {
	final ItemGrid grid;
	final ViewItem item;
	final GridCell cell;

	SelectionToggleListener(GridCell gridCell, ItemGrid itemGrid, ViewItem viewItem) {
		cell = gridCell;
		grid = itemGrid;
		item = viewItem; // for view index resolution
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Model index of the item; it is -1 when the item is no longer in the model, and the event
		// is still fired.
		int index = cell.grid.indexOfItem(item);
		if(cell.checkBox.isSelected()) {
			cell.grid.selectedItems.add(item);
		} else {
			cell.grid.selectedItems.remove(item);
		}

		if(!cell.grid.suppressEvents) {
			cell.grid.fireSelectionChanged(index, index, false);
		}
	}
}
