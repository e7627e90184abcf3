package de.lanteno.media.components.frameio;

import com.google.gson.annotations.SerializedName;

import de.lanteno.media.components.http.RestResource;

/**
 * A project as the Frame.io API returns it: its id, name, team and root asset (the folder that
 * holds the project's assets).
 */
@RestResource
public class FrameIoProjectResource {

	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	@SerializedName("team_id")
	private String teamId;

	@SerializedName("root_asset")
	private RootAsset rootAsset;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTeamId() {
		return teamId;
	}

	public RootAsset getRootAsset() {
		return rootAsset;
	}

	/**
	 * The root folder asset of a project.
	 */
	public static class RootAsset {

		@SerializedName("id")
		private String id;

		public String getId() {
			return id;
		}
	}
}
