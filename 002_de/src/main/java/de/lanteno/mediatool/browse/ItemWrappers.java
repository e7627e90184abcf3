package de.lanteno.mediatool.browse;

import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.core.MediaFile;

/**
 * Adapts browse-view selections of ViewItem into selections of the MediaFile each item refers to.
 */
public class ItemWrappers
{
	public static Selectable<MediaFile> wrapSelection(Selectable<ViewItem> delegate)
	{
		return new SelectionWrapper(delegate);
	}

	public static Selection<MediaFile> wrapItems(Selection<ViewItem> delegate)
	{
		return new ItemListWrapper(delegate);
	}
}
