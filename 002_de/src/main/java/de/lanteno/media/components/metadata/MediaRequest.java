/*
 * Pairs a media buffer with the Timestamp2 format requested for it. Only this package can
 * construct one.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.common.Timestamp2;

public class MediaRequest {

	private final MediaBuffer item;
	private final Timestamp2 format;

	MediaRequest(final MediaBuffer item, final Timestamp2 format) {
		this.item = item;
		this.format = format;
	}

	public MediaBuffer getItem() {
		return item;
	}

	public Timestamp2 getFormat() {
		return format;
	}

}
