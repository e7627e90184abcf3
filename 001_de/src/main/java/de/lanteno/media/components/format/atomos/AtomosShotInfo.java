/*
 * Builds the shot list for one Atomos folder. Each matching .mov becomes an AtomosClip, and
 * descriptive metadata from an accompanying fcpxml project is attached to the clip with the same
 * file name. parse must run before findShot or getShots, which throw otherwise; setShots replaces
 * the list and counts as parsed. The fcpxml step is optional, so a missing or unreadable project
 * still yields shots, just without metadata.
 */
package de.lanteno.media.components.format.atomos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.apple.clip.AudioTrack;
import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.clip.TimeRange;
import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.xml.XmlDocuments;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomosShotInfo extends MediaHandler {
	private static final Logger LOG = LoggerFactory.getLogger(AtomosShotInfo.class);
	/**
	 * Filled by parse or replaced by setShots; the parsed flag blocks reads until one of them has
	 * run.
	 */
	private List<ShotInfo> shots;
	private boolean parsed = false;
	private FcpxmlCodec parser;

	public AtomosShotInfo(Folder root, MediaFormat format) {
		super(root, format);
		this.shots = Lists.newArrayList();
		this.parser = new FcpxmlCodec();
	}

	@Override
	public boolean matches4(RegularFile participant) {
		// Only files directly inside the root folder belong to this handler; files in subfolders
		// do not match.
		return root.equals(participant.getParent());
	}

	@Override
	public void parse() {
		RegularFile fcpxmlFile = null;
		List<RegularFile> clips = Lists.newArrayList();
		try (Listing<RegularFile> files = root.filterFiles(file -> file != null && !file.isHidden())) {
			for (RegularFile file : files) {
				if (AtomosFormat.MOV_SHOT_FILTER.test(file)) {
					clips.add(file);
				} else if (fcpxmlFile == null && AtomosFormat.FCPXML_FILTER.test(file)) {
					fcpxmlFile = file;
				}
			}
		}
		// Stays empty when there is no project or it fails to parse, so the lookup below then
		// returns null for every clip.
		Map<String, DescriptiveMetaData> shotMap = Maps.newHashMap();
		if (fcpxmlFile != null) {
			try {
				shotMap = buildShotMap(parseDocument(fcpxmlFile));
			} catch (Exception e) {
				LOG.error("Failed to parse fcpxml file {}", fcpxmlFile, e);
			}
		}
		for (RegularFile clipFile : clips) {
			AtomosClip clip = new AtomosClip(this);
			clip.addEssence(clipFile);
			// The lookup uses the bare file name, matching the keys built in buildShotMap. A clip
			// absent from the project gets null.
			clip.setMetadata(shotMap.get(clipFile.getName()));
			shots.add(clip);
		}
		parsed = true;
	}

	private Project parseDocument(RegularFile xmlFile) throws JDOMException, java.io.IOException {
		Document document = XmlDocuments.parseFile(xmlFile, "UTF-8", false);
		return parser.parseProject(document.getRootElement());
	}

	/**
	 * Turns each time range into a subclip marker with its own duration, label and note. The start
	 * is shifted back by the audio offset when one is given: a range starting at 10 s with an
	 * offset of 2 s yields a marker at 8 s.
	 */
	private void addSubclips(List<? extends TimeRange> subclips, DescriptiveMetaData metaData, TimeValue audioOffset) {
		for (TimeRange subclip : subclips) {
			TimeValue marker = subclip.getStart();
			if (audioOffset != null) {
				marker = subclip.getStart().minus(audioOffset);
			}
			metaData.addMarker(new MarkerBuilder(marker).setDuration(subclip.getDuration()).setTitle(subclip.getLabel())
					.setDescription(subclip.getNote()).setType("subclip").build());
		}
	}

	/**
	 * Maps each project clip's asset file name to metadata taken from the clip's note, scene, shot
	 * (stored as take), angle and reel, plus its markers, keywords and ratings. Clips in different
	 * events that share an asset file name overwrite each other, and the last one wins.
	 */
	private Map<String, DescriptiveMetaData> buildShotMap(Project project) {
		Map<String, DescriptiveMetaData> shotMap = Maps.newHashMap();
		for (SequenceGroup event : project.getEvents()) {
			for (Clip clip : event.getClips()) {
				DescriptiveMetaData metaData = new DescriptiveMetaData();
				metaData.setDescription(clip.getNote());
				metaData.setScene(clip.getScene());
				metaData.setTake(clip.getShot());
				metaData.setAngle(clip.getAngle());
				metaData.setReel(clip.getReel());
				// Only the first audio range supplies the offset; without audio ranges the marker
				// times are used unchanged.
				AudioTrack audioTrack = clip.getAudioRanges().isEmpty() ? null : clip.getAudioRanges().get(0);
				TimeValue offset = null;
				if (audioTrack != null) {
					offset = audioTrack.getStart();
				}
				addSubclips(clip.getMarkers(), metaData, offset);
				addSubclips(clip.getKeywords(), metaData, offset);
				addSubclips(clip.getRatings(), metaData, offset);
				// Only the last path segment of the asset URI is kept, so the key equals
				// clipFile.getName() in parse whatever folder the project recorded.
				shotMap.put(FsPath.of(clip.getAssetResource().getUri().getPath()).getFileName(), metaData);
			}
		}
		return shotMap;
	}

	@Override
	public Pair<EssenceRole, ShotInfo> findShot(RegularFile file) {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}
		return shots.stream().map(u -> {
			RegularFile firstEssence = u.getFirstEssence();
			if (firstEssence != null && firstEssence.equals(file)) {
				return Pair.of(EssenceRole.PRIMARY_ESSENCE, u);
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
