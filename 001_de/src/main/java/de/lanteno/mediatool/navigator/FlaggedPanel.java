package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.filter.ItemListController;

/**
 * {@link ItemListController} and additional state flags
 * 
 *
 */
public interface FlaggedPanel extends ItemListController {

	/**
	 * Sets the active state flag.
	 * @param flag
	 */
	void setActive(boolean flag);
	
	/**
	 * Sets the highlighted state flag.
	 * @param flag
	 */
	void setHighlighted(boolean flag);

	/**
	 * Shows the empty message instead of the content, or the content.
	 * @param messageShown
	 */
	void setEmpty(boolean messageShown);
	
}
