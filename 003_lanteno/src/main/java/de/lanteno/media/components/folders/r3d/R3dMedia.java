/*
 * Defines the R3D media format as a lazily built singleton whose one path pattern joins the RDM
 * and RDC name patterns, registered under the R3D type with R3D, mov and wav as essence types.
 * Folders of this format are parsed by R3dSourceParser and written by R3dProxyCodec. The format
 * reports itself as ordered and absolute. Detection first tries the RDC pattern on its own and
 * otherwise falls back to the inherited pattern check.
 */
package de.lanteno.media.components.folders.r3d;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Folder;
import de.lanteno.media.components.folders.ContainerSerializer;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.PatternFolder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class R3dMedia extends PatternFolder {

	public enum R3dFileKind {RDM, RDC};
	
	/**
	 * File name patterns by kind of file.
	 */
	static final Map<R3dFileKind, String> FILE_PATTERNS = Maps.newLinkedHashMap();
	static {
		// A linked map keeps insertion order, so getInstance builds the pattern list RDM first,
		// then RDC. Each pattern needs at least one character before an upper-case extension.
		FILE_PATTERNS.put(R3dFileKind.RDM, ".+\\.RDM$");
		FILE_PATTERNS.put(R3dFileKind.RDC, ".+\\.RDC$");
	}

	static final String R3D_TYPE = "R3D";
	private static final List<String> ESSENCE_TYPES = Lists.newArrayList(R3D_TYPE, "mov", "wav");
	
	private static R3dMedia instance = null;

	public static MediaFormat getInstance() {
		if (instance == null) {
			// Only the map values go into the pattern, so the enum keys serve just for lookup
			// elsewhere, as in detect and R3dSourceParser.
			List<String> patterns = FILE_PATTERNS.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
			List<PathPattern> pathPatterns = Lists.newArrayList(new PatternFolder.PathPattern(patterns));
			instance = new R3dMedia(R3D_TYPE, pathPatterns);
			// register runs only on the first call, because instance is set just before it and
			// later calls skip the whole block.
			register(R3D_TYPE, instance, maxSegmentCount(pathPatterns));
		}
		
		return instance;
	}
	
	protected R3dMedia(String name, List<PathPattern> patterns) {
		super(name, patterns, ESSENCE_TYPES);
	}
	
	@Override
	public MediaContainer newFolder(Folder folder) {
		return new R3dSourceParser(folder, this);
	}
	
	@Override
	public boolean isOrdered() {
		return true;
	}

	@Override
	public boolean isAbsolute() {
		return true;
	}

	@Override
	public ContainerSerializer getSerializer() {
		return new R3dProxyCodec();
	}	
	
	@Override
	protected boolean detect(Folder folder) {
		// A folder that matchesSegments accepts for RDC alone still fails this branch when its own
		// name ends in .RDM. For example, a folder named X.RDM goes on to super.detect.
		if (matchesSegments(folder, new PatternFolder.PathPattern(FILE_PATTERNS.get(R3dFileKind.RDC))) && !folder.getName().matches(FILE_PATTERNS.get(R3dFileKind.RDM))) {
			return true;
		}
		else {
			return super.detect(folder);
		}
	}
}
