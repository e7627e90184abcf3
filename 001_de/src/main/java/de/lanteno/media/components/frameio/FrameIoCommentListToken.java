/*
 * Gson type token for a list of comment resources, used by the client's comment listing.
 */
package de.lanteno.media.components.frameio;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class FrameIoCommentListToken extends TypeToken<List<FrameIoCommentResource>> {
	final FrameIoClient client;

	FrameIoCommentListToken(FrameIoClient client) {
		this.client = client;
	}
}
