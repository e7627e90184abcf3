package de.lanteno.mediatool.filter;

import de.lanteno.media.av.ImageSize;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

/**
 * Filter for checking item's image resolution.  
 * 
 */
class ResolutionFilter extends AbstractMediaFilter  {

	final ImageSize size;

	final NumericMatchMode mode;

	ResolutionFilter(MetadataType[] metadataTypes, ImageSize size, NumericMatchMode mode) {
		super(metadataTypes);
		this.size = size;
		this.mode = mode;
	}

	/**
	 * A bound of -1 by -1 matches every item in both modes. If only one dimension is -1, the item
	 * must report -1 there as well to be identical.
	 */
	public boolean matches(final MediaItem item) {
		// every resolution is considered a valid match when no width and no height are defined
		if (size.getWidth() == -1 && size.getHeight() == -1) {
			return true;
		}
		final boolean identical = size.getWidth() == item.getWidth() && size.getHeight() == item.getHeight();
		// With IS this returns the identity result; any other mode returns its negation.
		return NumericMatchMode.IS.equals(mode) == identical;
	}

	@Override
	public List<MetadataType> getDataTypes() {
		return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
	}

	@Override
	public boolean apply(final Object input) {
		return matches((MediaItem) input);
	}
}
