package de.lanteno.media.components.opatom;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.base.Pair;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.file.FileHelper;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code OpAtomShotParser} scans a folder containing MXF files and groups them
 * into clips based on their MXF package ID. Files that belong to the same recording
 * all share the same MXF package ID and are ordered by their number of leading DATA streams.
 * A primary essence can be identified if the first stream(s) are DATA streams.
 */
public class OpAtomShotParser extends MediaContainer {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpAtomShotParser.class);

	private List<Clip2> shots;

	/**
	 * Set by parse() or setShots(); findEssence and getShots throw IllegalStateException until then.
	 */
	private boolean parsed = false;

	public OpAtomShotParser(Folder root, MediaFormat handler) {
		super(root, handler);
		shots = Lists.newArrayList();
	}

	@Override
	public boolean containsEssence(RegularFile item) {
		// Only direct children of the root folder match; entries in deeper subfolders are not
		// claimed.
		return root.equals(item.getParent());
	}

	/**
	 * Counts the number of leading DATA streams in the given media file.
	 *
	 * @param m the media file to inspect
	 * @return number of leading data streams
	 */
	private static int countLeadingDataItems(MediaFile m) {
		// Counting stops at the first non-DATA track. Example: DATA, DATA, VIDEO, DATA gives 2,
		// and an empty track list gives 0.
		List<Track> tracks = m.getTracks();
		int count = 0;

		for (Track track : tracks) {
			if (track.getMediaType() == MediaType.DATA) {
				count++;
			} else {
				break;
			}
		}

		return count;
	}

	@Override
	@SneakyThrows
	public void parse() {
		try {
			// Hidden files and files whose extension is not MXF in any letter case are skipped.
			try (Listing<RegularFile> files = root.filterFiles(file ->
				file != null && "MXF".equalsIgnoreCase(FileHelper.getExtension(file.getName())) && !file.isHidden())) {

				// Maps each package ID to its (file, leading DATA count) pairs, which are kept in
				// listing order until sorted.
				Map<String, List<Pair<RegularFile, Integer>>> groups = Maps.newHashMap();

				for (RegularFile file : files) {
					try {
						MediaFile mediaFile = file.adaptTo(MediaFile.class);

						String packageId = mediaFile.getMaterialPackageId();
						// A file without a package ID ends the whole scan: no clip from this scan
						// is added to shots, and parsed is still set, so later lookups return
						// nothing instead of throwing.
						if (packageId == null) {
							LOGGER.warn("Abort parsing because no material package ID was found for item {}", file);
							parsed = true;
							return;
						}

						int dataCount = countLeadingDataItems(mediaFile);

						if (groups.containsKey(packageId)) {
							groups.get(packageId).add(Pair.of(file, dataCount));
						} else {
							groups.put(packageId, Lists.newArrayList(Pair.of(file, dataCount)));
						}
					} catch (Exception e) {
						// Any other per-file failure drops only that file; the remaining files are
						// still grouped.
						LOGGER.warn("Error while parsing Op Atom shot info for {}", ObjectLabels.label(file), e);
					}
				}

				for (List<Pair<RegularFile, Integer>> essences : groups.values()) {
					// sort essences by their number of leading DATA streams
					essences.sort(Comparator.comparingInt(essencePair -> essencePair.second));

					OpAtomClip clip = new OpAtomClip(this);

					// add all files as essences in order
					essences.forEach(essencePair -> clip.addEssence(essencePair.first));

					shots.add(clip);
				}
			}
		} catch (Exception e) {
			// Wrapping as IOException lets @SneakyThrows rethrow a checked exception from parse(),
			// which declares none; parsed stays false on this path.
			throw new IOException(e);
		}

		parsed = true;
	}

	@Override
	public Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile item) {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}

		// Returns the first clip whose thumbnail equals the item or whose secondaries contain it,
		// and null if no clip holds it.
		return shots.stream()
			.map(shot -> {
				RegularFile thumb = shot.getThumbnail();
				if (thumb != null && thumb.equals(item)) {
					return Pair.of(Clip2.EssenceRole.PRIMARY_ESSENCE, shot);
				}
				if (shot.getSecondaries().contains(item)) {
					return Pair.of(Clip2.EssenceRole.SECONDARY_ESSENCE, shot);
				}
				return null;
			})
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
	}

	@Override
	public List<Clip2> getShots() {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}
		return shots;
	}

	@Override
	public void setShots(List<Clip2> mediaShots) {
		// The given list is used as is, and it counts as parsed, so no scan is needed afterwards.
		this.shots = mediaShots;
		parsed = true;
	}
}
