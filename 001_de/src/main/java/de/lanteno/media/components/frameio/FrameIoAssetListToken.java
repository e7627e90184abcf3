/*
 * Gson type token for a list of asset resources, used by the plain children listing.
 */
package de.lanteno.media.components.frameio;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class FrameIoAssetListToken extends TypeToken<List<FrameIoAssetResource>> {
	final FrameIoClient client;

	FrameIoAssetListToken(FrameIoClient client) {
		this.client = client;
	}
}
