/*
 * Describes the C300 card layout as a single folder path made of one name pattern per level, and
 * registers the format once. Folders reached through that path are turned into shots by
 * C300ShotCreator, one per clip folder, from its MXF files. Serialization uses the plain
 * ShotInfoSerializer, with no descriptive metadata store.
 */
package de.lanteno.media.components.format.c300;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Folder;
import de.lanteno.media.components.format.FolderPath;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.Serializer;
import de.lanteno.media.components.format.ShotInfoSerializer;
import de.lanteno.media.components.format.StructureFormat;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C300Format extends StructureFormat {
	/**
	 * Insertion order matters: getInstance turns the values into one path in this order, root,
	 * CONTENTS, CLIPS folder, clip folder.
	 */
	static final Map<C300Folder, String> FOLDER_PATTERNS = Maps.newLinkedHashMap();
	/**
	 * Compared case-sensitively in C300ShotCreator, so files ending in lower-case .mxf are not
	 * picked up.
	 */
	static final String MXF_EXTENSION = "MXF";
	private static final List<String> EXTENSIONS;
	private static C300Format INSTANCE;

	static {
		FOLDER_PATTERNS.put(C300Folder.ROOT, ".*");
		FOLDER_PATTERNS.put(C300Folder.CONTENTS, "^CONTENTS$");
		// CLIPS001 matches; CLIPS1 and clips001 do not.
		FOLDER_PATTERNS.put(C300Folder.CLIPS, "^CLIPS\\d{3}$");
		// Clip folders are two capital letters followed by four digits, such as AB1234.
		FOLDER_PATTERNS.put(C300Folder.CLIP, "^[A-Z]{2}\\d{4}$");
		EXTENSIONS = Lists.newArrayList(MXF_EXTENSION);
		INSTANCE = null;
	}

	private Logger LOG = LoggerFactory.getLogger(C300Format.class);

	public static MediaFormat getInstance() {
		if (INSTANCE == null) {
			// Yields the four patterns in map order, from ".*" for the root down to the
			// clip-folder pattern.
			List<String> patterns = FOLDER_PATTERNS.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
			List<FolderPath> paths = Lists.newArrayList(new FolderPath(patterns));
			INSTANCE = new C300Format("C300", paths);
			// The registration depth is derived from the path list through maxDepth rather than
			// given as a constant.
			register("C300", INSTANCE, maxDepth(paths));
		}
		return INSTANCE;
	}

	private C300Format(String name, List<FolderPath> folderPaths) {
		super(name, folderPaths, EXTENSIONS);
	}

	@Override
	public MediaHandler createHandler(Folder root) {
		return new C300ShotCreator(root, this);
	}

	@Override
	public boolean isRaw() {
		return true;
	}

	@Override
	public Serializer getSerializer() {
		return new ShotInfoSerializer();
	}
}
