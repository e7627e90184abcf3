/*
 * Sort key contract: a named comparator that also reports the metadata it needs and, when
 * compound, its component keys.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.base.Named2;
import de.lanteno.media.components.index.MetadataType;

import java.util.Comparator;
import java.util.List;

/**
 * A composite key for sorting.
 */
public interface SortOrder2 extends Named2, Comparator<ViewItem>
{
	List<MetadataType> getAttributes();

	boolean isCompound();

	SortOrder2 getPrimary();

	SortOrder2[] getComponents();
}
