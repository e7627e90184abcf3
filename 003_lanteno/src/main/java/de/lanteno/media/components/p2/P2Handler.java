/*
 * Recognises Panasonic P2 card folders and describes their fixed layout under CONTENTS. The lazily
 * built single instance is registered with every content folder path and the depth maxPathDepth
 * derives from them. Detection looks for a clip metadata XML, and newFolder passes a matching
 * folder to ClipParser, which resolves its files through FOLDERS. Stored shots are serialized with
 * ShotInfoXml.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.media.components.folders.ContainerSerializer;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.NamedFolderFormat;
import de.lanteno.xml2.XmlUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P2Handler extends NamedFolderFormat {

	/**
	 * Content subfolders of a P2 card; AVCLIP is the only one flagged as not multi-file.
	 */
	public enum ContentFolder {
		AUDIO(true),
		AVCLIP(false),
		CLIP(true),
		ICON(true),
		PROXY(true),
		VIDEO(true),
		VOICE(true);

		private boolean multiFile;
		ContentFolder(boolean multiFile) {
			this.multiFile = multiFile;
		}

		public boolean isMultiFile() {
			return this.multiFile;
		}
	}

	/**
	 * map enumeration to real P2 folders
	 */
	static final Map<ContentFolder,String> FOLDERS = Maps.newHashMap();

	static {
		// Paths are relative to the container root; ClipParser resolves AVCLIP, AUDIO, VIDEO, ICON
		// and PROXY files through these entries.
		FOLDERS.put(ContentFolder.AUDIO, "CONTENTS/AUDIO");
		FOLDERS.put(ContentFolder.AVCLIP, "CONTENTS/AVCLIP");
		FOLDERS.put(ContentFolder.CLIP, "CONTENTS/CLIP");
		FOLDERS.put(ContentFolder.ICON, "CONTENTS/ICON");
		FOLDERS.put(ContentFolder.PROXY, "CONTENTS/PROXY");
		FOLDERS.put(ContentFolder.VIDEO, "CONTENTS/VIDEO");
		FOLDERS.put(ContentFolder.VOICE, "CONTENTS/VOICE");
	}

	private static final List<String> EXTENSIONS =
		Lists.newArrayList("mxf", "bmp", "wav", "mp4", "mov");

	private Logger LOGGER = LoggerFactory.getLogger(P2Handler.class);

	private static final String ROOT_ELEMENT = "P2Main";
	/**
	 * Matches upper-case clip XML names with four digits then two digits or capitals, or three
	 * digits then five, e.g. "0001AB.XML" or "001ABCDE.XML"; "0001ab.xml" does not match.
	 */
	private static final String CLIP_FILE_PATTERN = "^(\\d{4}[0-9A-Z]{2}|\\d{3}[0-9A-Z]{5})\\.XML$";

	private static P2Handler instance = null;

	private P2Handler(String type, List<String> multiFolders) {
		super(type, multiFolders, EXTENSIONS);
	}

	public static MediaFormat getInstance() {
		if (instance == null) {
			// Paths come out in the HashMap's iteration order, and maxPathDepth receives all seven
			// of them.
			List<String> multiFolders = FOLDERS.values().stream().collect(Collectors.toList());
			instance = new P2Handler("PANASONIC_P2", multiFolders);

			register("PANASONIC_P2", instance, maxPathDepth(multiFolders));
		}

		return instance;
	}

	@Override
	public MediaContainer newFolder(Folder container) {
		return new ClipParser(container, this);
	}

	/**
	 * Shoud return true if the given folder matches this container type
	 * @param folder a Folder
	 * @return {@code true} if the {@code folder} matches this format
	 */
	@Override
	protected boolean detect(Folder folder) {
		Folder clipFolder = folder.resolveFolder(FOLDERS.get(ContentFolder.CLIP));
		if (clipFolder.exists()) {
			try (Listing<RegularFile> files = clipFolder.listFiles()) {
				// Only the first file whose name fits the pattern is opened and checked for the
				// P2Main root; other files are ignored. A read failure is logged and treated as no
				// match.
				RegularFile clipFile = files.stream()
					.filter(file -> file.getName().matches(CLIP_FILE_PATTERN))
					.findFirst()
					.orElse(null);
				if (clipFile != null) {
					if (XmlUtils.hasRootElement(clipFile, ROOT_ELEMENT)) {
						return true;
					}
				}
			} catch (Exception e) {
				LOGGER.warn("Failed to check first clip metadata file for root element P2Main", e);
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("No clip metadata file with root element P2Main found");
		}
		return false;
	}

	@Override
	public boolean isAbsolute() {
		return true;
	}

	@Override
	public ContainerSerializer getSerializer() {
		return new ShotInfoXml();
	}
}
