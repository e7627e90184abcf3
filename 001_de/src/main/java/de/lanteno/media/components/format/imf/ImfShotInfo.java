/*
 * Reads an IMF package folder into shots. The asset map is parsed first; then every XML asset
 * whose root element is CompositionPlaylist is parsed into a composition. Each composition becomes
 * an ImfShot, and all of them share the one asset map. parse must run before findShot and
 * getShots, which throw otherwise; setShots replaces the list and marks it parsed.
 */
package de.lanteno.media.components.format.imf;

import com.beust.jcommander.internal.Lists;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.xml2.XmlText;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfShotInfo extends MediaHandler {
	private static final Logger LOG = LoggerFactory.getLogger(ImfShotInfo.class);

	private CplParser parser;
	private static final String COMPOSITION_PLAYLIST = "CompositionPlaylist";

	private List<ShotInfo> shots;
	private boolean parsed = false;

	public ImfShotInfo(Folder root, MediaFormat format) {
		super(root, format);
		this.parser = new CplParser();
		this.shots = Lists.newArrayList();
	}

	/**
	 * SneakyThrows lets the IOException, including a wrapped JDOMException, escape parse without a
	 * throws clause, so a broken asset map fails the whole parse.
	 */
	@SneakyThrows
	private AssetMap parseAssetMap() {
		RegularFile assetMapFile = root.resolveFile(ImfFormat.ASSET_MAP_FILE);
		Document document;
		try {
			document = XmlDocuments.parseFile(assetMapFile, "UTF-8", false);
		} catch (JDOMException e) {
			throw new IOException("Failed to parse asset map from item " + assetMapFile, e);
		}
		return parser.parseAssetList(document.getRootElement());
	}

	@Override
	public boolean matches4(RegularFile participant) {
		// A participant belongs here only if its parent is exactly the root folder.
		return participant.getParent().equals(root);
	}

	@Override
	public void parse() {
		AssetMap assetMap = parseAssetMap();
		// Filters by extension first, ignoring case, so only .xml assets are opened to check their
		// root element.
		assetMap.getAssets().stream().filter(asset -> "xml".equalsIgnoreCase(FileUtils.getExtension(asset.getPath())))
				.filter(asset -> {
					try {
						return XmlText.isRootElementNamed(root.resolveFile(asset.getPath()), COMPOSITION_PLAYLIST);
					} catch (Exception e) {
						// A file whose root element cannot be read is logged and skipped, so the
						// other playlists are still processed.
						LOG.warn("Failed to determine root element of file {}", asset.getPath(), e);
						return false;
					}
				}).map(asset -> {
					RegularFile file = root.resolveFile(asset.getPath());
					try {
						Document compositionPlaylist = XmlDocuments.parseFile(file, "UTF-8", false);
						CompositionPlaylist composition = parser.parseComposition(compositionPlaylist.getRootElement());
						// Stores the asset-map path rather than the resolved file, so the shot's
						// path stays relative to the root.
						composition.setPath(FsPath.of(asset.getPath()));
						return composition;
					} catch (IOException | JDOMException e) {
						LOG.warn("Failed to parse composition playlist from item {}", file, e);
						return null;
					}
				}).filter(e -> e != null).collect(Collectors.toList())
				.forEach(comp -> shots.add(new ImfShot(this, comp, assetMap)));
		parsed = true;
	}

	@Override
	public Pair<EssenceRole, ShotInfo> findShot(RegularFile essence) {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}
		return shots.stream().map(u -> {
			RegularFile firstEssence = u.getFirstEssence();
			if (firstEssence != null && firstEssence.equals(essence)) {
				return Pair.of(EssenceRole.PRIMARY_ESSENCE, u);
			}
			if (u.getEssences().contains(essence)) {
				return Pair.of(EssenceRole.SECONDARY_ESSENCE, u);
			}
			return null;
		}).filter(Objects::nonNull).findFirst().orElse(null);
	}

	@Override
	public List<ShotInfo> getShots() {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}
		return shots;
	}

	@Override
	public void setShots(List<ShotInfo> shots) {
		this.shots = shots;
		parsed = true;
	}
}
