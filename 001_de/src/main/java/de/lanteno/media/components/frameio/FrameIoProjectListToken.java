/*
 * Gson type token for a list of project resources, used by the per-team project listing.
 */
package de.lanteno.media.components.frameio;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class FrameIoProjectListToken extends TypeToken<List<FrameIoProjectResource>> {
	final FrameIoClient client;

	FrameIoProjectListToken(FrameIoClient client) {
		this.client = client;
	}
}
