/*
 * Atomos shot whose primary essence is the same file ShotInfo returns as its thumbnail.
 */
package de.lanteno.media.components.folders.atomos;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.ShotInfo;

public class AtomosClip extends ShotInfo {

	public AtomosClip(MediaContainer folder) {
		super(folder);
	}

	@Override
	public RegularFile getPrimary() {
		return getThumbnail();
	}
}
