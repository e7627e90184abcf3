package de.lanteno.media.components.frameio;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

import java.util.List;

/**
 * An asset as the Frame.io API returns it: its id, name and type ("file", "folder" ...), and for
 * a newly created file the MIME type and the URLs its parts are uploaded to.
 */
@RestResource
public class FrameIoAssetResource {

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	@SerializedName("type")
	private String type;

	@SerializedName("filetype")
	private String filetype;

	@SerializedName("upload_urls")
	private List<String> uploadUrls;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getFiletype() {
		return filetype;
	}

	public List<String> getUploadUrls() {
		return uploadUrls;
	}
}
