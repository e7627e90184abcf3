/*
 * Matches view items whose frame info equals a chosen pixel format, and reports technical metadata
 * as the only metadata type it needs.
 */
package de.lanteno.mediatool.filter;

import java.util.Collections;
import java.util.List;

import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.components.index.MetadataType;

class CodecFilter extends AbstractFilter {

	final PixelFormat codec;
	final NumericMatchMode matchKind;

	CodecFilter(MetadataType[] needs, PixelFormat codec, NumericMatchMode matchKind) {
		super(needs);
		this.codec = codec;
		this.matchKind = matchKind;
	}

	@Override
	public boolean matches(ViewItem item) {
		PixelFormat ff = item.getFrameInfo();
		boolean result = this.codec.equals(ff);
		// IS keeps the equality result and any other mode inverts it; e.g. mode IS with equal
		// formats gives true == true, so the item matches.
		return NumericMatchMode.IS.equals(matchKind) == result;
	}

	@Override
	public List<MetadataType> getItems() {
		return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
	}

}
