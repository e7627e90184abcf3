package de.lanteno.mediatool.browse;

import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.core.MediaFile;

final class SelectionWrapper implements Selectable<MediaFile>
{
	final Selectable source;

	SelectionWrapper(Selectable source)
	{
		this.source = source;
	}

	/**
	 * Each call wraps the source's current selection in a new wrapper.
	 */
	@Override public Selection<MediaFile> selection()
	{
		return new ItemListWrapper(source.selection());
	}
}
