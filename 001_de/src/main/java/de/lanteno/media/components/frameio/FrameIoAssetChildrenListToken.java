/*
 * Gson type token for a list of asset resources, used to decode the filtered children listing.
 */
package de.lanteno.media.components.frameio;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class FrameIoAssetChildrenListToken extends TypeToken<List<FrameIoAssetResource>> {
	final FrameIoClient client;

	FrameIoAssetChildrenListToken(FrameIoClient client) {
		this.client = client;
	}
}
