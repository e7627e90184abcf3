/*
 * Compares an item's video codec with an expected one. It matches on equality when the mode is IS
 * and on inequality otherwise; an item with no video stream never matches.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.components.index.MetadataType;

import java.util.Collections;
import java.util.List;

/**
 * Filter for checking the media format of an item.
 * 
 */
class MediaTypeFilter extends AbstractMediaFilter {
	final VideoCodec expected;

	final NumericMatchMode mode;

	MediaTypeFilter(MetadataType[] metadataTypes, VideoCodec mediaFormats, NumericMatchMode matchMode) {
		super(metadataTypes);
		this.expected = mediaFormats;
		this.mode = matchMode;
	}

	public boolean matches(final ViewItem item) {
		final VideoCodec actual = item.getVideoStream();
		if (actual == null) {
			return false;
		}
		final boolean matchCondition = expected.equals(actual);
		// For example, if the codecs differ and the mode is not IS, then false == false yields
		// true.
		return NumericMatchMode.IS.equals(mode) == matchCondition;
	}

	@Override
	public List<MetadataType> getItems() {
		// Only technical metadata is declared here, whatever types were passed to the constructor.
		return Collections.singletonList(MetadataType.TECHNICAL_METADATA);
	}

	@Override
	public boolean apply(final ViewItem input) {
		return matches(input);
	}
}
