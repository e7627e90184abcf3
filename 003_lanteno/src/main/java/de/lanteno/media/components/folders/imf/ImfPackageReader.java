/*
 * Reads an IMF package folder into playlists. parse loads the asset map, keeps the listed XML
 * files whose root element is CompositionPlaylist, parses each into a Composition and wraps it
 * with the asset map in an ImfPlaylist. The loaded flag records that parse or setShots has run,
 * and getShots and findEssence throw IllegalStateException before that.
 */
package de.lanteno.media.components.folders.imf;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.content.Path2;
import de.lanteno.base.Pair;
import de.lanteno.file.FileHelper;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.xml2.XmlUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfPackageReader extends MediaContainer {
    private static final Logger log = LoggerFactory.getLogger(ImfPackageReader.class);

    private AssetMapParser parser = new AssetMapParser();
    private static final String COMPOSITION_PLAYLIST_ROOT = "CompositionPlaylist";
    private List<Clip2> playlists;
    private boolean loaded = false;

    public ImfPackageReader(Folder root, MediaFormat format) {
        super(root, format);
        playlists = Lists.newArrayList();
    }

    @SneakyThrows
    private AssetMap readAssetMap() {
        RegularFile assetMapFile = root.resolveFile(ImfFormat.ASSET_MAP_FILE_NAME);
        Document document;
        try {
            document = XmlDocuments.parseFile(assetMapFile, "UTF-8", false);
        } catch (JDOMException ex) {
            throw new IOException("Failed to parse asset map from item " + assetMapFile, ex);
        }
        return parser.parseAssetMap(document.getRootElement());
    }

    @Override
    public boolean containsEssence(RegularFile entry) {
        // Only files directly inside the package root count; files in subfolders are not essence
        // of this container.
        return entry.getParent().equals(root);
    }

    @Override
    public void parse() {
        AssetMap assetMap = readAssetMap();
        assetMap.getAssets().stream()
                .filter(asset -> "xml".equalsIgnoreCase(FileHelper.getExtension(asset.getPath())))
                .filter(asset -> {
                    try {
                        // A file that cannot be inspected is logged and skipped instead of failing
                        // the whole package.
                        return XmlUtils.hasRootElement(root.resolveFile(asset.getPath()), ImfPackageReader.COMPOSITION_PLAYLIST_ROOT);
                    } catch (Exception ex) {
                        log.warn("Failed to determine root element of file {}", asset.getPath(), ex);
                        return false;
                    }
                })
                .map(asset -> {
                    var entry = root.resolveFile(asset.getPath());
                    try {
                        Document document = XmlDocuments.parseFile(entry, "UTF-8", false);
                        Composition composition = parser.parseComposition(document.getRootElement());
                        // The stored source is the path exactly as written in the asset map,
                        // relative to the package root.
                        composition.setSource(Path2.of(asset.getPath()));
                        return composition;
                    } catch (IOException | JDOMException ex) {
                        log.warn("Failed to parse composition playlist from item {}", entry, ex);
                        return null;
                    }
                })
                .filter(composition -> composition != null)
                .collect(Collectors.toList())
                .forEach(composition -> {
                    // Playlists are appended to the existing list in asset map order.
                    playlists.add(new ImfPlaylist(this, composition, assetMap));
                });
        loaded = true;
    }

    @Override
    public Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile entry) {
        if (!loaded) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        return playlists.stream()
                .map(playlist -> {
                    RegularFile thumbnailFile = playlist.getThumbnail();
                    // The thumbnail check comes first, so a file that is both thumbnail and track
                    // file counts as primary. The first matching playlist wins, and null means no
                    // playlist uses the file.
                    if (thumbnailFile != null && thumbnailFile.equals(entry)) {
                        return Pair.of(Clip2.EssenceRole.PRIMARY_ESSENCE, playlist);
                    } else if (playlist.getSecondaries().contains(entry)) {
                        return Pair.of(Clip2.EssenceRole.SECONDARY_ESSENCE, playlist);
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<Clip2> getShots() {
        if (!loaded) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        return playlists;
    }

    @Override
    public void setShots(List<Clip2> playlists) {
        // Takes the given list as is and marks the reader loaded, so no parse is needed.
        this.playlists = playlists;
        loaded = true;
    }
}
