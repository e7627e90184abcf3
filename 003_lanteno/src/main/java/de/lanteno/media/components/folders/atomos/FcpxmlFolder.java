/*
 * Builds the clip list for an Atomos folder. parse collects the matching MOV files and the first
 * fcpxml file in the root, and turns the fcpxml into descriptive metadata keyed by asset file
 * name. It then creates one AtomosClip per MOV with that metadata attached. Markers, keywords and
 * ratings become subclip markers timed relative to the clip's first audio range. getShots and
 * findEssence throw until parse completes or setShots supplies clips.
 */
package de.lanteno.media.components.folders.atomos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.apple.clip.AudioTrack;
import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.clip.TimeRange;
import de.lanteno.base.Pair;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.content.Path2;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.Clip2.EssenceRole;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.xml.XmlDocuments;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for a folder of Atomos MOV clips with an optional fcpxml file. Clips are available
 * only after parse() or setShots().
 */
public class FcpxmlFolder extends MediaContainer {
	private static final Logger log = LoggerFactory.getLogger(FcpxmlFolder.class);
	/**
	 * parse appends to this list without clearing it, while setShots replaces it.
	 */
	private List<Clip2> clips;
	private boolean parsed = false;
	private FcpxmlCodec parser;

	public FcpxmlFolder(Folder root, MediaFormat format) {
		super(root, format);
		this.clips = Lists.newArrayList();
		this.parser = new FcpxmlCodec();
	}

	@Override
	public boolean containsEssence(RegularFile entry) {
		// Only files directly inside the root count as essence; files in nested folders do not.
		return root.equals(entry.getParent());
	}

	@Override
	public void parse() {
		RegularFile fcpxml = null;
		List<RegularFile> movs = Lists.newArrayList();

		try (Listing<RegularFile> entries =
							 root.filterFiles(e->e!=null && !e.isSymlink())) {
			for (RegularFile file: entries) {
				if (AtomosFolder.IS_MOV_CLIP.test(file)) {
					movs.add(file);
				} else if (fcpxml==null && AtomosFolder.IS_FCPXML.test(file)) {
					fcpxml = file;
				}
			}
		}

		Map<String, DescriptiveMetaData> byName = Maps.newHashMap();
		if (fcpxml != null) {
			try {
				byName = indexByName(parseXml(fcpxml));
			} catch (JDOMException | IOException e) {
				log.error("Failed to parse fcpxml file {}", fcpxml);
				// On a parse error no clips are created and parsed stays false, so getShots and
				// findEssence keep throwing.
				return;
			}
		}

		for (RegularFile mov: movs) {
			AtomosClip clip = new AtomosClip(this);
			clip.addEssence(mov);
			// A MOV with no fcpxml entry, or any MOV when no fcpxml exists, gets null metadata
			// because the lookup misses.
			clip.setMetadata(byName.get(mov.getName()));

			clips.add(clip);
		}

		this.parsed = true;
	}

	private Project parseXml(RegularFile file) throws JDOMException, IOException {
		Document document = XmlDocuments.parseFile(file, "UTF-8", false);
		return parser.parseProject(document.getRootElement());
	}

	private void addSubclips(List<? extends TimeRange> subclips,
													 DescriptiveMetaData meta,
													 TimeValue sourceTime) {
		for (TimeRange s: subclips) {
			// The timestamp is made relative to the source start: a marker at 10s with a source
			// time of 4s lands at 6s. Without a source time, the absolute start is kept.
			TimeValue timestamp = s.getStart();
			if (sourceTime != null) {
				timestamp = s.getStart().minus(sourceTime);
			}

			Marker marker2 = new MarkerBuilder(timestamp).
					setDuration(s.getDuration()).
					setTitle(s.getLabel()).
					setDescription(s.getNote()).
					setType("subclip").build();
			meta.addMarker(marker2);
		}
	}

	private Map<String, DescriptiveMetaData> indexByName(Project fcpxml) {
		Map<String, DescriptiveMetaData> byName = Maps.newHashMap();

		for (SequenceGroup event: fcpxml.getEvents()) {
			for (Clip clip: event.getClips()) {
				DescriptiveMetaData meta = new DescriptiveMetaData();
				meta.setDescription(clip.getNote());
				meta.setScene(clip.getScene());
				meta.setTake(clip.getShot());
				meta.setAngle(clip.getAngle());
				meta.setReel(clip.getReel());
				meta.setCamera(clip.getAssetResource().getCameraName());

				TimeValue sourceTime = null;
				// The first audio range's start is the offset for all subclip markers of this
				// clip, and there is no offset when the clip has no audio ranges.
				AudioTrack range = clip.getAudioRanges().isEmpty() ? null : clip.getAudioRanges().get(0);
				if (range != null) {
					 sourceTime = range.getStart();
				}

				addSubclips(clip.getMarkers(), meta, sourceTime);
				addSubclips(clip.getKeywords(), meta, sourceTime);
				addSubclips(clip.getRatings(), meta, sourceTime);

				// Keyed by the last path component of the asset URI, so it matches the MOV names
				// looked up in parse. A later clip with the same file name replaces the earlier
				// entry.
				byName.put(Path2.of(clip.getAssetResource().getUri().getPath()).getFileName(), meta);
			}
		}

		return byName;
	}

	@Override
	public Pair<EssenceRole, Clip2> findEssence(RegularFile file) {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}

		// A file matches only when it equals a clip's thumbnail, and that match is reported as
		// PRIMARY_ESSENCE. The result is null when no clip matches.
		return clips.stream().map(clip -> {
					RegularFile thumb = clip.getThumbnail();
					return thumb!= null && thumb.equals(file) ? Pair.of(EssenceRole.PRIMARY_ESSENCE, clip) : null;
				})
				.filter(Objects::nonNull).findFirst().orElse(null);
	}

	@Override
	public List<Clip2> getShots() {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}
		return clips;
	}

	@Override
	public void setShots(List<Clip2> clips) {
		// Adopts the caller's list as given and marks the container parsed without reading any
		// files.
		this.clips = clips;
		this.parsed = true;
	}
}
