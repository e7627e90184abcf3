package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.filter.BrowseModel;
import de.lanteno.mediatool.filter.BrowseModelListener;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.DetailPanel;

/**
 * Keeps the detail panel's current item and iterator position in step with items removed from or
 * added to the browse model.
 */
public class BrowseModelListener4 implements BrowseModelListener {

final BrowsePanel browser;
final DetailPanel panel;

public BrowseModelListener4(DetailPanel detailPanel, BrowsePanel browsePanel) {
	panel = detailPanel;
	browser = browsePanel;
}

@Override
public void itemsRemoved(BrowseModel source, int start, int end) {
	// The browse panel moves through the navigator, so only the detail view that is shown follows.
	if(panel.getItem() == null || !panel.getComponent().isShowing()) {
		return;
	}

	BrowsePanel.LOG.debug("Items removed {} - {}", start, end);

	// -1 means the current item was among those removed.
	int currentIndex = browser.indexOfItem(panel.getItem());
	BrowsePanel.LOG.debug("Index of current item now {}", currentIndex);

	/* refresh the iteration: it stays at the current item; a removed one gives way to the item now
	 * at its position, an empty list to the default view. */
	browser.keepCurrentItem();
}

@Override
public void itemsChanged(BrowseModel source, int index0, int index1) {
}

@Override
public void itemsAdded(BrowseModel source, int index0, int index1) {
	if(panel.getItem() == null && panel.getComponent().isShowing()) {
		/* nothing is shown yet, so pick up the new items */
		browser.showCurrentItemIfNotLoading();
	}
}

}
