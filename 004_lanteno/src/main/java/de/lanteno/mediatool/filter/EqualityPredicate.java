/*
 * Tests an item's frame info against one PixelFormat and declares technical metadata as the only
 * data it needs.
 */
package de.lanteno.mediatool.filter;

import static de.lanteno.media.components.index.MetadataType.TECHNICAL_METADATA;
import static de.lanteno.mediatool.filter.NumericMatchMode.IS;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

class EqualityPredicate extends AbstractMediaFilter {

	final PixelFormat value;
	final NumericMatchMode operator;
	
	EqualityPredicate(MetadataType[] types, PixelFormat value, NumericMatchMode operator) {
		super(types);
		this.value = value;
		this.operator = operator;
	}
	
	public boolean matches(ViewItem mediaItem) {
		boolean equal = value.equals(mediaItem.getFrameInfo());
		// Comparing the two booleans inverts the test for every operator but IS, so with IS_NOT an
		// item whose frame info is null still matches, since value.equals(null) is false.
		return IS.equals(operator) == equal;
	}

	@Override
	public List<MetadataType> getItems() {
		return Collections.singletonList(TECHNICAL_METADATA);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}
}
