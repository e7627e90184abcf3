package de.lanteno.media.components.frameio;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

/**
 * A team as the Frame.io API returns it.
 */
@RestResource
public class FrameIoTeamResource {

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
