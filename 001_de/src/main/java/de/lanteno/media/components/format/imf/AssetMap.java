/*
 * Collects asset entries in the order they were added. ImfShot and ImfShotInfo use it to turn
 * segment asset ids into paths.
 */
package de.lanteno.media.components.format.imf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

// represents an IMF Asset Map
public class AssetMap {

	/** list of assets */
	private List<AssetEntry> assets;

	public AssetMap() {
		assets = new ArrayList<>();
	}

	public void addAsset(AssetEntry entry) {
		assets.add(entry);
	}

	public List<AssetEntry> getAssets() {
		return assets;
	}

	/**
	 * Builds a new map on each call. Two entries with the same id make Collectors.toMap throw
	 * IllegalStateException.
	 */
	public Map<UUID, String> getPathsById() {
		return assets.stream().collect(Collectors.toMap(AssetEntry::getId, AssetEntry::getPath));
	}
}
