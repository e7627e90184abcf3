package de.lanteno.media.components.frameio;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

/**
 * A comment on an asset as the Frame.io API returns it.
 */
@RestResource
public class FrameIoCommentResource {

	@SerializedName("id")
	private String id;

	@SerializedName("text")
	private String text;
}
