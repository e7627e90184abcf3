package de.lanteno.media.components.cache;

import java.util.List;

/**
 * Bean holding a list of scene changes.
 *
 */
public class SceneChangeInfo
{

	private List<SceneChange> scenes;

	/**
	 * Keeps the given list as is, so later changes to it show through getScenes.
	 */
	public SceneChangeInfo(List<SceneChange> scenes) {
		this.scenes = scenes;
	}
	
	public List<SceneChange> getScenes() {
		return scenes;
	}
}
