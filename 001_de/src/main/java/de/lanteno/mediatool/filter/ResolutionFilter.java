/*
 * Filters items by exact width and height. IS keeps items of equal size and other modes keep items
 * of differing size.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

class ResolutionFilter extends AbstractFilter {

	final Resolution resolution;

	final NumericMatchMode mode;

	ResolutionFilter(final MetadataType[] types, final Resolution resolution, final NumericMatchMode mode) {
		super(types);
		this.resolution = resolution;
		this.mode = mode;
	}

	public boolean matches(ViewItem m) {
		// A resolution of -1 by -1 lets every item pass, whatever the mode.
		if (resolution.getWidth() == -1 && resolution.getHeight() == -1) {
			return true;
		}
		boolean b = resolution.getWidth() == m.getWidth() && resolution.getHeight() == m.getHeight();
		return b == NumericMatchMode.IS.equals(mode);
	}

	@Override
	public List<MetadataType> getItems() {
		// Ignores the constructor's types and reports technical metadata only.
		return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

}
