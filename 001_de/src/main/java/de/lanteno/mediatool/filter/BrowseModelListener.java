package de.lanteno.mediatool.filter;

/**
 * Receives changes to a BrowseModel as inclusive start..end index ranges.
 */
public interface BrowseModelListener
{

	/**
	 * @param start inclusive
	 * @param end inclusive
	 */
	void itemsAdded(BrowseModel model, int start, int end);

	/**
	 * @param start inclusive
	 * @param end inclusive
	 */
	void itemsChanged(BrowseModel model, int start, int end);

	/**
	 * @param start inclusive
	 * @param end inclusive
	 */
	void itemsRemoved(BrowseModel model, int start, int end);

}
