/*
 * Turns a selectable of view items into a selectable of RegularFile. Each selection call wraps the
 * source's current selection in a new ItemListWrapper.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.content.RegularFile;

final class SelectionWrapper implements Selectable<RegularFile>
{
	final Selectable source;

	SelectionWrapper(Selectable source)
	{
		this.source = source;
	}

	@Override public Selection<RegularFile> selection()
	{
		return new ItemListWrapper(source.selection());
	}
}
