package de.lanteno.mediatool.browse;

import java.util.Iterator;

/**
 * Keeps the detail panel's current item and iterator position in step with items removed from or
 * added to the browse model.
 */
class BrowseModelListener4 implements BrowseModelListener2 {

final BrowsePanel browser;
final DetailPanel panel;

BrowseModelListener4(DetailPanel detailPanel, BrowsePanel browsePanel) {
	panel = detailPanel;
	browser = browsePanel;
}

@Override
public void onItemsRemoved(BrowseModel source, int start, int end) {
	if(panel.currentItem == null) {
		return;
	}

	panel.logger.debug("Items removed {} - {}", start, end);

	// -1 means the current item was among those removed.
	int currentIndex = browser.indexOf(panel.currentItem);
	panel.logger.debug("Index of current item now {}", currentIndex);

	/* reset the manipulation position of the iterator to current item */
	SelectionIterator list = panel.itemIterator;
	list.reset();

	// After the reset, hasNext means items remain, so the first one is shown; an empty list clears
	// the view.
	if(currentIndex == -1) {
		if(list.hasNext()) {
			panel.refresh();
		} else {
			panel.setCurrentItem(null);
		}
	} else {
		// Leaves the iterator just past the current item so next and previous are relative to it.
		for(Iterator<ViewItem> it = list;it.hasNext();) {
			if(it.next().equals(panel.currentItem)) {
				break;
			}
		}
	}
}

@Override
public void onItemsChanged(BrowseModel source, int index0, int index1) {
}

@Override
public void onItemsAdded(BrowseModel source, int index0, int index1) {
	if(panel.currentItem == null) {
		/* nothing is shown yet, so pick up the new items */
		panel.dispose();
	}
}

}
