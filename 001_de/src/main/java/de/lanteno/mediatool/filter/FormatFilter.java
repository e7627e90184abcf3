/*
 * Filters items by audio stream format, keeping equal or unequal formats according to the mode.
 * Any two PCM formats count as equal. Items without an audio stream never pass, and the filter
 * reports technical metadata only.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

class FormatFilter extends AbstractFilter {

	final StreamCodec format;

	final NumericMatchMode mode;

	FormatFilter(final MetadataType[] types, final StreamCodec format, final NumericMatchMode mode) {
		super(types);
		this.format = format;
		this.mode = mode;
	}

	public boolean matches(ViewItem m) {
		StreamCodec f = m.getAudioStream();

		if ( f != null ) {

			boolean b;

			// Two PCM formats count as equal even where equals would not.
			if (f.isPcm() && format.isPcm()) {
				b = true;
			} else {
				b = format.equals(f);
			}

			// With IS, the formats must be equal; any other mode keeps unequal formats.
			return b == NumericMatchMode.IS.equals(mode);

		}

		return false;
	}


	@Override
	public List<MetadataType> getItems() {
		return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

}
