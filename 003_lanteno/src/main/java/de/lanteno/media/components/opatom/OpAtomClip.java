package de.lanteno.media.components.opatom;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.ShotInfo;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The {@code OpAtomClip} class represents a sequence of (professional) materials made of
 * mxf files.
 * Each source file can have several video or audio streams.
 */

public class OpAtomClip extends ShotInfo {

	public OpAtomClip(MediaContainer container) {
		super(container);
	}

	/**
	 * Combines all essences into the primary Op Atom item.
	 * @return primary item
	 */
	@Override
	public RegularFile getPrimary() {
		// The primary entry is built from all essences together, not from a single file.
		return MediaConcat.combineLayers(getEssences());
	}

	@Nonnull
	@Override
	public List<FsNode> getProxies() {
		// Every essence is cast to FsNode; an essence of another type raises
		// ClassCastException.
		return getEssences().stream().map(o -> (FsNode) o).collect(Collectors.toList());
	}
}
