/*
 * Gson type token for a list of team resources, used by the team listing.
 */
package de.lanteno.media.components.frameio;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class FrameIoTeamListToken extends TypeToken<List<FrameIoTeamResource>> {
	final FrameIoClient client;

	FrameIoTeamListToken(FrameIoClient client) {
		this.client = client;
	}
}
