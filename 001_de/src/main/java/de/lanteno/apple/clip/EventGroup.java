package de.lanteno.apple.clip;

import com.beust.jcommander.internal.Lists;

import java.util.List;

/**
 * The clips built for one project. getClips returns the live list, which TimelineConverter
 * searches to keep clip names unique.
 */
public class EventGroup {
	private final String name;
	private final FcpxProject asset;
	private final List<FcpxmlAssetClip> clips = Lists.newArrayList();
	
	public EventGroup(FcpxProject asset, String name) {
		this.name = name;
		this.asset = asset;
	}

	public void addClip(FcpxmlAssetClip clip) {
		clips.add(clip);
	}

	public FcpxProject getAsset() {
		return asset;
	}

	public String getName() {
		return name;
	}

	public List<FcpxmlAssetClip> getClips() {
		return clips;
	}
	
	
}
