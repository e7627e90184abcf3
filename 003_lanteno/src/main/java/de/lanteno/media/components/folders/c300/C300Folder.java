/*
 * Describes the C300 card layout as one four-level path pattern: any folder, then CONTENTS, then
 * CLIPS with three digits, then a clip folder of two capitals and four digits. getInstance builds
 * that pattern from LEVEL_PATTERNS once, keeps one shared format and registers it under C300 with
 * a depth of four. Matching folders become MxfClip containers.
 */
package de.lanteno.media.components.folders.c300;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Folder;
import de.lanteno.media.components.folders.ContainerSerializer;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.PatternFolder;
import de.lanteno.media.components.folders.ShotInfoSerializer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C300Folder extends PatternFolder {

	public enum FolderLevel {ROOT, CONTENTS, CLIPS, CLIP}
	/**
	 * A linked map iterates in insertion order, ROOT, CONTENTS, CLIPS, CLIP, which is the order
	 * the path segments must match.
	 */
	static final Map<FolderLevel, String> LEVEL_PATTERNS = Maps.newLinkedHashMap();
	static final String MXF_EXTENSION = "MXF";
	private static final List<String> MXF_LIST;
	private static C300Folder instance = null;
	private Logger log;

	static {
		LEVEL_PATTERNS.put(FolderLevel.ROOT, ".*");
		LEVEL_PATTERNS.put(FolderLevel.CONTENTS, "^CONTENTS$");
		LEVEL_PATTERNS.put(FolderLevel.CLIPS, "^CLIPS\\d{3}$");
		// Detection succeeds on a folder that holds X/CONTENTS/CLIPS001/AA0001 for any subfolder
		// name X.
		LEVEL_PATTERNS.put(FolderLevel.CLIP, "^[A-Z]{2}\\d{4}$");
		MXF_LIST = Lists.newArrayList(MXF_EXTENSION);
	}

	private C300Folder(String extensionLabel, List<PathPattern> pattern) {
		super(extensionLabel, pattern, MXF_LIST);
		log = LoggerFactory.getLogger(C300Folder.class);
	}

	public static MediaFormat getInstance() {
		if (instance == null) {
			List<String> patterns = LEVEL_PATTERNS.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
			List<PathPattern> pathPatterns = Lists.newArrayList(new PathPattern(patterns));
			instance = new C300Folder("C300", pathPatterns);
			register("C300", instance, maxSegmentCount(pathPatterns));
		}
		return instance;
	}

	@Override
	public MediaContainer newFolder(Folder folder) {
		return new MxfClip(folder, this);
	}

	@Override
	public boolean isAbsolute() {
		return true;
	}

	@Override
	public ContainerSerializer getSerializer() {
		return new ShotInfoSerializer();
	}
}
