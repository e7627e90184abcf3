package de.lanteno.media.components.p2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.base.EmptyChecks;
import de.lanteno.base.NamedComparators;
import de.lanteno.base.Pair;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.FsNode;
import de.lanteno.content.Folder;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.SubfolderContainer;
import de.lanteno.xml.ValueParseException;
import de.lanteno.xml.XmlDocuments;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A P2 container has XML metadata files in sub-folder "CONTENTS/CLIP".
 * Each of these files (*.XML) has a root element "P2Main".
 * <p>
 * The root element contains an element "ClipContent", which has:<br>
 * {@code ClipContent}<br>
 * <ul>
 *     <li>{@code ClipName}</li>
 *     <li>{@code GlobalClipID} (optional)</li>
 *     <li>{@code Relation} (optional)</li>
 *     <li>{@code EssenceList}</li>
 *     <li>{@code ClipMetadata}</li>
 * </ul>
 * <p>
 */

public class ClipParser extends SubfolderContainer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClipParser.class);

	private static final String CLIP_CONTENT_TAG = "ClipContent";
	private static final String CLIP_NAME_TAG = "ClipName";
	private static final String GLOBAL_CLIP_ID_TAG = "GlobalClipID";
	private static final String RELATION_TAG = "Relation";
	private static final String CONNECTION_TAG = "Connection";
	private static final String TOP_TAG = "Top";
	private static final String NEXT_TAG = "Next";
	private static final String ESSENCE_LIST_TAG = "EssenceList";
	private static final String AUDIO_TAG = "Audio";
	private static final String VIDEO_TAG = "Video";
	private static final String CLIP_METADATA_TAG = "ClipMetadata";
	private static final String THUMBNAIL_TAG = "Thumbnail";
	private static final String THUMBNAIL_FORMAT_TAG = "ThumbnailFormat";
	private static final String PROXY_TAG = "Proxy";
	private static final String PROXY_FORMAT_TAG = "ProxyFormat";

	/**
	 * cached scene parsing results
	 */
	private List<Clip2> shots;

	private boolean parsed = false;

	public ClipParser(Folder r, MediaFormat handler) {
		super(r, handler);
		shots = Lists.newArrayList();
	}

	/**
	 * Parse the sub-folder "CONTENTS/CLIP" of the P2 container and create the
	 * shot info data objects.
	 */
	@Override
	@SneakyThrows
	public void parse() {
		Folder clipFolder = root.resolveFolder("CONTENTS/CLIP");
		Map<String, ClipInfo> clips = Maps.newHashMap();

		// Only names ending in upper-case .XML are read. One file that fails to parse aborts the
		// whole parse, and parsed stays false.
		try (Listing<RegularFile> listFiles = clipFolder.filterFiles(item -> item != null && item.getName().endsWith(".XML"))) {
			for (RegularFile file : listFiles) {
				Document document;
				try {
					document = XmlDocuments.parseFile(file, "UTF-8", false);
				} catch (JDOMException e) {
					throw new IOException("Failed to read item " + file, e);
				}

				// add all read ClipInfos to a map to hold relations
				ClipInfo clipInfo = parseClip(document.getRootElement(), file);
				// A clip is keyed by its name and, if present, by its GlobalClipID, so Next links
				// in either form resolve; a later file with the same key replaces the earlier one.
				// ClipInfo does not override equals, so the HashSet below drops the double entries
				// by identity.
				clips.put(clipInfo.getName(), clipInfo);
				String globalId = clipInfo.getGlobalId();
				if (globalId != null) {
					clips.put(globalId, clipInfo);
				}
			}
		}

		// create shot info objects; a clip may be mapped by name and by GlobalClipID, so visit each clip once
		for (ClipInfo clipInfo : new HashSet<>(clips.values())) {
			ClipInfo.ClipConnection connection = clipInfo.getRelation();
			if (connection == null) {
				// create a Clip2 object with the found media data independent from an (grouping) relation
				shots.add(buildShot(Lists.newArrayList(clipInfo)));
			} else {
				// A clip with a relation yields a shot only when it is its own Top; the other
				// chain members are reached through collectChain. A chain whose Top clip was never
				// read yields no shot.
				List<ClipInfo> clipcontents = Lists.newArrayList();

				// check if the ClipInfo is the Top element
				if (matchesIdentity(connection.getRelation().getTop(), clipInfo)) {
					collectChain(clipInfo, clips, clipcontents);
					shots.add(buildShot(clipcontents));
				}
			}
		}

		parsed = true;
	}

	/**
	 * Verify the identity of a clip.
	 * A Top or Next connection identifies a clip either by its name or by its GlobalClipID.
	 * If a name is available for the identity, it is compared with the name of the ClipInfo,
	 * otherwise the GlobalClipID is compared.
	 *
	 * @param identity a clipIdentity
	 * @param clipInfo a clipInfo
	 * @return {@code true} if the {@code identity} matches the {@code clipInfo}
	 */
	private static boolean matchesIdentity(ClipInfo.ClipIdentity identity, ClipInfo clipInfo) {
		// The name takes precedence when both are present, so a name mismatch returns false even
		// if the GlobalClipIDs agree.
		String name = identity.getName();
		if (name != null) {
			return name.equals(clipInfo.getName());
		}
		String globalId = identity.getGlobalId();
		if (globalId != null) {
			return globalId.equals(clipInfo.getGlobalId());
		}
		return false;
	}

	/**
	 * Collecting all clipInfo objects linked by {@code currentElement}.
	 * Each following clipInfo will be added.
	 *
	 * @param currentElement clipInfo from which recording/scene navigation is started
	 */
	private void collectChain(ClipInfo currentElement, Map<String, ClipInfo> clips, List<ClipInfo> clipcontents) {
		// Follows Next links one clip per level. The chain ends at a missing Next or at a Next
		// that names no clip that was read.
		clipcontents.add(currentElement);

		ClipInfo.ClipConnection connection = currentElement.getRelation();
		if (connection != null) {
			ClipInfo.ClipIdentity next = connection.getRelation().getNext();
			if (next != null) {
				ClipInfo item = null;
				String name = next.getName();
				if (name != null) {
					// Same precedence as matchesIdentity: the name first, and the GlobalClipID
					// only when there is no name.
					item = clips.get(name);
				} else {
					item = clips.get(next.getGlobalId());
				}

				if (item != null) {
					collectChain(item, clips, clipcontents);
				}
			}
		}
	}

	/**
	 * Build the final shot info from the read media data.
	 *
	 * @param clipContents collected clipInfos to build one shot
	 * @return ShotInfo for one Clip2 object
	 */
	private ShotInfo buildShot(List<ClipInfo> clipContents) {
		// Callers always pass at least the starting clip.
		EmptyChecks.requireNonEmpty(clipContents, "clipContents must not be empty");

		ShotInfo shot = new ShotInfo(this);

		// take example object for number of Audio and Video items
		int nAudio = clipContents.get(0).getAudioCount();
		boolean hasVideo = clipContents.get(0).hasVideo();

		// all items in a ShootItem "Shot" must the same!!!

		// need AVClip track!
		List<RegularFile> avClips = clipContents.stream().map(this::findClipFile).collect(Collectors.toList());

		// if all files are real files, build an AVCLIP track
		if (avClips.stream().allMatch(FsNode::isFile)) {
			// One AVCLIP track holds every clip's file in chain order. Separate video and audio
			// tracks are used as soon as any of these files is not a regular file.
			TrackInfo track = new TrackInfo(TrackInfo.TrackType.AVCLIP);
			avClips.forEach(track::addEssence);
			shot.addTrack(track);
		} else {
			// need single Audio and Video Tracks

			// check for Video file
			if (hasVideo) {
				// Only the first clip's Video flag decides. Each clip then contributes
				// VIDEO/<name>.MXF in chain order.
				TrackInfo track = new TrackInfo(TrackInfo.TrackType.VIDEO);
				for (ClipInfo clipInfo : clipContents) {
					// build path
					track.addEssence(findVideoFile(clipInfo));
				}
				shot.addTrack(track);
			}

			// check for Audio file
			if (nAudio > 0) {
				// build tracks for audio - all files of the same must have the same number of wave files
				List<TrackInfo> audioTracks = Lists.newArrayList();
				// Track i receives the i-th audio file of every clip. Example: with 2 clips and
				// nAudio 2, track 0 gets the first file of both clips and track 1 gets the second.
				for (int i = 0; i < nAudio; ++i) {
					audioTracks.add(new TrackInfo(TrackInfo.TrackType.AUDIO));
				}
				for (ClipInfo clipInfo : clipContents) {
					// Any file in AUDIO whose name starts with the clip name counts. A listing
					// failure yields an empty list, which fails the check below and aborts parse()
					// whenever nAudio is above 0.
					List<RegularFile> audioFiles = findAudioFiles(clipInfo);

					// check number of audio files to be equal
					Preconditions.checkState(audioFiles.size() == nAudio,
						"Expected %s audio items but found %s", nAudio, audioFiles.size());

					for (int i = 0; i < nAudio; ++i) {
						TrackInfo track = audioTracks.get(i);
						track.addEssence(audioFiles.get(i));
					}
				}

				audioTracks.forEach(shot::addTrack);
			}
		}

		// add all thumbnails and proxies
		for (ClipInfo clipInfo : clipContents) {
			// Thumbnails and proxies are collected for every clip, whichever track layout was
			// chosen above.
			RegularFile iconFile = findIconFile(clipInfo);
			if (iconFile != null) {
				shot.addThumbnail(iconFile);
			}
			RegularFile proxyFile = findProxyFile(clipInfo);
			if (proxyFile != null) {
				shot.addProxy(proxyFile);
			}
		}

		return shot;
	}

	private RegularFile findClipFile(ClipInfo clip) {
		// Only the path is built here; buildShot checks it with isRegularFile.
		Folder avclipFolder = root.resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.AVCLIP));

		// build path to AVclip file  PATH/CONTENTS/AVCLIP/<CLIPNAME>.MXF
		return avclipFolder.resolveFile(clip.getName() + ".MXF");
	}

	private RegularFile findVideoFile(ClipInfo clip) {
		Folder folder = root.resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.VIDEO));
		return folder.resolveFile(clip.getName() + ".MXF");
	}

	private List<RegularFile> findAudioFiles(ClipInfo clip) {
		List<RegularFile> audioFiles = Lists.newArrayList();
		Folder folder = root.resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.AUDIO));
		// Sorting fixes the file order and with it the audio track index of each file.
		try (Listing<RegularFile> wavFiles =
					 folder.filterFiles(item -> item != null && item.getName().startsWith(clip.getName())))
		{
			wavFiles.stream()
				.sorted(NamedComparators.secondaryNameComparator())
				.forEach(audioFiles::add);
		} catch (ResourceException e) {
			// Logged without the stack trace; an empty list is returned.
			LOGGER.warn("Failed to retrieve audio items for clip {}", clip.getName());
		}

		return audioFiles;
	}

	private RegularFile findProxyFile(ClipInfo clip) {
		// check if a ProxyFormat element is present
		ClipInfo.ProxyFormat proxyFormat = clip.getFormats().getProxy();
		if (proxyFormat == null) {
			return null;
		}

		Folder proxyFolder = root.resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.PROXY));

		// build proxy path PATH/CONTENTS/PROXY/<FILENAME>.<FORMAT>
		return proxyFolder.resolveFile(clip.getName() + "." + proxyFormat.getFormat());
	}

	private RegularFile findIconFile(ClipInfo clip) {
		// check if a ThumbnailFormat element is present
		ClipInfo.ThumbnailFormat thumbnailFormat = clip.getFormats().getThumbnail();
		if (thumbnailFormat == null) {
			return null;
		}

		Folder iconFolder = root.resolveFolder(P2Handler.FOLDERS.get(P2Handler.ContentFolder.ICON));

		// build icon path PATH/CONTENTS/ICON/<FILENAME>.<FORMAT>
		return iconFolder.resolveFile(clip.getName() + "." + thumbnailFormat.getFormat());
	}

	/**
	 * Read the information of a single clip file into a {@link ClipInfo} object.
	 *
	 * @param elClip root element of a clip metadata file
	 * @return containing aggregated information of a clip file
	 */
	@SneakyThrows
	public static ClipInfo parseClip(Element elClip, RegularFile file) {
		Namespace ns = elClip.getNamespace();
		Element elClipContent = elClip.getChild(CLIP_CONTENT_TAG, ns);
		if (elClipContent == null) {
			// A missing required element throws ValueParseException, which @SneakyThrows passes on
			// without a declaration.
			throw new ValueParseException(CLIP_CONTENT_TAG + " element is missing");
		}

		Element elClipName = elClipContent.getChild(CLIP_NAME_TAG, ns);
		String clipName;
		if (elClipName == null) {
			// Without a ClipName element, the file name without its extension is used, for example
			// 0001AB.XML gives 0001AB.
			clipName = FileHelper.removeExtension(file.getName());
		} else {
			clipName = elClipName.getText();
		}

		String globalId = null;
		Element elClipId = elClipContent.getChild(GLOBAL_CLIP_ID_TAG, ns);
		if (elClipId != null) {
			globalId = elClipId.getText();
		}

		ClipInfo item = new ClipInfo(clipName, globalId);

		Element elRelation = elClipContent.getChild(RELATION_TAG, ns);
		if (elRelation != null) {
			Element elConnection = elRelation.getChild(CONNECTION_TAG, ns);
			if (elConnection == null) {
				throw new ValueParseException(CONNECTION_TAG + " element is missing");
			}

			ClipInfo.ClipIdentity top = null;
			ClipInfo.ClipIdentity nxt = null;

			Element elTop = elConnection.getChild(TOP_TAG, ns);
			if (elTop == null) {
				throw new ValueParseException(TOP_TAG + " element is missing");
			}
			top = parseConnectionIdentity(elTop, ns);

			Element elNext = elConnection.getChild(NEXT_TAG, ns);
			if (elNext != null) {
				nxt = parseConnectionIdentity(elNext, ns);
			}

			item.setRelation(new ClipInfo.ClipConnection(new ClipInfo.ClipRelation(top, nxt)));
		}

		Element elEssenceList = elClipContent.getChild(ESSENCE_LIST_TAG, ns);
		if (elEssenceList == null) {
			throw new ValueParseException(ESSENCE_LIST_TAG + " element is missing");
		}

		// only count Audio and Video elements->if no Video element exists, this is a (pure) audio file
		List<Element> audioElements = elEssenceList.getChildren(AUDIO_TAG, ns);
		item.setAudioCount(audioElements.size());

		// Only presence matters; several Video elements still just set hasVideo.
		Element elVideo = elEssenceList.getChild(VIDEO_TAG, ns);
		if (elVideo != null) {
			item.setHasVideo(true);
		}

		Element elClipMeta = elClipContent.getChild(CLIP_METADATA_TAG, ns);
		if (elClipMeta == null) {
			throw new ValueParseException(CLIP_METADATA_TAG + " element is missing");
		}

		ClipInfo.ThumbnailFormat thumbnailFormat = null;
		ClipInfo.ProxyFormat proxyFormat = null;

		Element elThumbnail = elClipMeta.getChild(THUMBNAIL_TAG, ns);
		if (elThumbnail != null) {
			Element elThumbnailFormat = elThumbnail.getChild(THUMBNAIL_FORMAT_TAG, ns);
			if (elThumbnailFormat == null) {
				throw new ValueParseException(THUMBNAIL_FORMAT_TAG + " element is missing");
			}

			thumbnailFormat = new ClipInfo.ThumbnailFormat(elThumbnailFormat.getText());
		}

		Element elProxy = elClipMeta.getChild(PROXY_TAG, ns);
		if (elProxy != null) {
			Element elProxyFormat = elProxy.getChild(PROXY_FORMAT_TAG, ns);
			if (elProxyFormat == null) {
				throw new ValueParseException(PROXY_FORMAT_TAG + " element is missing");
			}
			proxyFormat = new ClipInfo.ProxyFormat(elProxyFormat.getText());
		}

		item.setFormats(new ClipInfo.ClipFormats(thumbnailFormat, proxyFormat));

		return item;
	}

	/**
	 * read {@link ClipInfo.ClipIdentity} from a Connection Top or Next
	 * element of a clip metadata file.
	 *
	 * @param connectionElement     Top or Next
	 * @return ClipIdentity containing either a Name element or a GlobalClipID element
	 */
	@SneakyThrows
	private static ClipInfo.ClipIdentity  parseConnectionIdentity(@Nonnull Element connectionElement, Namespace ns) {
		String name = null;
		String globalId = null;

		Element elName = connectionElement.getChild(CLIP_NAME_TAG, ns);
		if (elName != null) {
			name = elName.getText();
		}

		Element elGlobalId = connectionElement.getChild(GLOBAL_CLIP_ID_TAG, ns);
		if (elGlobalId != null) {
			globalId = elGlobalId.getText();
		}
		// Guarantees that every returned identity has a name or a GlobalClipID.
		if (name == null && globalId == null) {
			throw new ValueParseException("Neither " + CLIP_NAME_TAG + " element nor " + GLOBAL_CLIP_ID_TAG + " element of " + "" + "ConnectionElement exists");
		}

		return new ClipInfo.ClipIdentity(name, globalId);
	}

	@Override
	public Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile media) {
		if (!parsed) {
			throw new IllegalStateException("Shot info has not yet been parsed");
		}

		// Roles are tested in the order primary, secondary, thumbnail, proxy, and an entry found
		// in several lists gets the first match. The cast requires every shot, including those
		// passed to setShots, to be a ShotInfo.
		return shots.stream()
			.map(shot -> {
				ShotInfo shotInfo = (ShotInfo) shot;

				RegularFile thumb = shot.getThumbnail();
				if (thumb != null && thumb.equals(media)) {
					return Pair.of(Clip2.EssenceRole.PRIMARY_ESSENCE, shot);
				}
				if (shot.getSecondaries().contains(media)) {
					return Pair.of(Clip2.EssenceRole.SECONDARY_ESSENCE, shot);
				}
				if (shotInfo.getThumbnails().contains(media)) {
					return Pair.of(Clip2.EssenceRole.THUMBNAIL, shot);
				}
				if (shotInfo.getProxyFiles().contains(media)) {
					return Pair.of(Clip2.EssenceRole.PROXY, shot);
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
		this.shots = mediaShots;
		parsed = true;
	}
}
