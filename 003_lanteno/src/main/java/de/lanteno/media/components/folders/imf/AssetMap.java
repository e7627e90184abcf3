/*
 * Holds the id-to-path pairs read from a package's asset map, in document order, and turns them
 * into a lookup map that playlists use to find the file behind each track file id.
 */
package de.lanteno.media.components.folders.imf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class AssetMap {
    public static class Asset {
        private UUID id;
        private String path;

        public Asset(UUID id, String path) {
            this.id = id;
            this.path = path;
        }

        public UUID getId() {
            return id;
        }

        public String getPath() {
            return path;
        }
    }

    private List<Asset> assets = new ArrayList<>();

    public void addAsset(Asset asset) {
        assets.add(asset);
    }

    public List<Asset> getAssets() {
        return assets;
    }

    /**
     * Built fresh on each call; Collectors.toMap throws IllegalStateException if two assets share
     * an id.
     */
    public Map<UUID, String> getPathsById() {
        return assets.stream()
                .collect(Collectors.toMap(Asset::getId, Asset::getPath));
    }
}
