package de.lanteno.media.components.frameio;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

/**
 * The signed-in user's profile as the Frame.io API returns it.
 */
@RestResource
public class FrameIoUserResource {

	@SerializedName("email")
	private String email;

	public String getEmail() {
		return email;
	}
}
