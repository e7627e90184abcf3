package de.lanteno.mediatool.browse;

import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.filter.ViewItem;

/**
 * Adapts browse-view selections of ViewItem into selections of the RegularFile each item refers to.
 */
public class ItemWrappers
{
	public static Selectable<RegularFile> wrapSelection(Selectable<ViewItem> delegate)
	{
		return new SelectionWrapper(delegate);
	}

	public static Selection<RegularFile> wrapItems(Selection<ViewItem> delegate)
	{
		return new ItemListWrapper(delegate);
	}
}
