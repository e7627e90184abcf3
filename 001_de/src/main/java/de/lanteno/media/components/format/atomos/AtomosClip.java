/*
 * Shot of an Atomos recording whose best essence is whatever getFirstEssence returns, with no
 * ranking among several essences.
 */
package de.lanteno.media.components.format.atomos;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.MediaHandler;

public class AtomosClip extends EssenceShotInfo {
	public AtomosClip(MediaHandler root) {
		super(root);
	}

	@Override
	public RegularFile getBestEssence() {
		return getFirstEssence();
	}
}
