/*
 * Registers the IMF format once and recognises a folder as an IMF package when it holds the asset
 * map file. Each such folder is handled by ImfShotInfo.
 */
package de.lanteno.media.components.format.imf;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;

import java.util.List;

public class ImfFormat extends MediaFormat {

	public static final String ASSET_MAP_FILE = "assetmap.xml";
	private static ImfFormat INSTANCE = null;
	private static final List<String> EXTENSIONS = Lists.newArrayList("mxf");

	private ImfFormat(String name) {
		super(name, EXTENSIONS);
	}

	public static ImfFormat getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ImfFormat("IMF");
			register("IMF", INSTANCE, 0);
		}
		return INSTANCE;
	}

	@Override
	public MediaHandler createHandler(Folder root) {
		return new ImfShotInfo(root, this);
	}

	@Override
	protected boolean matchesLayout(Folder element) {
		// Only the presence of the asset map is checked here; its content is parsed later by
		// ImfShotInfo.parse.
		return element.resolveFile(ASSET_MAP_FILE).exists();
	}

	@Override
	public boolean isRaw() {
		return true;
	}

}
