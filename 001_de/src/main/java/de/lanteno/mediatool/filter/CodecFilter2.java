/*
 * Filters items by their video stream codec. Depending on mode, it keeps items whose codec equals
 * the chosen one or items whose codec differs.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

class CodecFilter2 extends AbstractFilter {

	final VideoCodec codec;

	final NumericMatchMode mode;

	CodecFilter2(final MetadataType[] types, final VideoCodec codec, final NumericMatchMode mode) {
		super(types);
		this.codec = codec;
		this.mode = mode;
	}

	public boolean matches(ViewItem m) {
		VideoCodec c = m.getVideoStream();
		if ( c != null ) {
			// The result is true when equality agrees with the IS test, so IS keeps equal codecs
			// and any other mode keeps unequal ones. Items without a video stream never pass.
			return (codec.equals(c)) == NumericMatchMode.IS.equals(mode);
		}
		return false;
	}

	@Override
	public List<MetadataType> getItems() {
		// Reports technical metadata only and ignores the constructor's types.
		return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

}
