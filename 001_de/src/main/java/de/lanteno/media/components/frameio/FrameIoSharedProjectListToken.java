/*
 * Gson type token for a list of project resources, used by the shared-project listing.
 */
package de.lanteno.media.components.frameio;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class FrameIoSharedProjectListToken extends TypeToken<List<FrameIoProjectResource>> {
	final FrameIoClient client;

	FrameIoSharedProjectListToken(FrameIoClient client) {
		this.client = client;
	}
}
