/*
 * Request body for creating a child asset. Name and type are fixed at construction; the other
 * fields are optional, set through chained setters that return the same instance, and stay null
 * until set.
 */
package de.lanteno.media.components.frameio;

import de.lanteno.media.components.http.RestResource;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
@RestResource
public class FrameIoCreateAssetResource {

	private final String name;
	private final String type;
	private String description;
	private String filetype;
	private Long filesize;
	/**
	 * Null until setProperties or addProperty is called; setProperties stores the given map
	 * itself, so later addProperty calls write into the caller's map.
	 */
	private Map<String, Object> properties;

	public FrameIoCreateAssetResource(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateAssetResource setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getFiletype() {
		return filetype;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateAssetResource setFiletype(String filetype) {
		this.filetype = filetype;
		return this;
	}

	public Long getFilesize() {
		return filesize;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateAssetResource setFilesize(Long filesize) {
		this.filesize = filesize;
		return this;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateAssetResource setProperties(Map<String, Object> properties) {
		this.properties = properties;
		return this;
	}

	@SuppressWarnings("UnusedReturnValue")
	public FrameIoCreateAssetResource addProperty(String key, Object value) {
		// The map is created on first use, so a resource that never had a property added carries
		// no map at all.
		if (this.properties == null) {
			this.properties = new HashMap<>();
		}
		// A repeated key replaces the earlier value.
		this.properties.put(key, value);
		return this;
	}

	@Override public String toString() {
		return "FrameIoCreateAssetResource{" + "name='" + name + '\'' + ", type='" + type + '\''
				+ ", description='" + description + '\'' + ", filetype='" + filetype + '\''
				+ ", filesize=" + filesize + ", properties=" + properties + '}';
	}
}
