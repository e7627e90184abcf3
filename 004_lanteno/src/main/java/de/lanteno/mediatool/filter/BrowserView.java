/*
 * Defines the browser view contract: clearing, counting, indexing and refreshing items, reading
 * the selection and switching among ViewMode2 modes, implemented by BrowserViewImpl.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.ComponentInstaller;
import de.lanteno.inject.binding.ViewImplementation;
import de.lanteno.mediatool.model.ItemSelection;

@ViewImplementation(BrowserViewImpl.class)
public interface BrowserView extends ComponentInstaller {

	void clearItems();

	int getCount();

	void setIndex(int index);

	void setItem(MediaItem item);

	MediaItem getItem();

	ItemSelection getSelection();

	void refresh();

	void setViewMode(ViewMode2 mode);

}
