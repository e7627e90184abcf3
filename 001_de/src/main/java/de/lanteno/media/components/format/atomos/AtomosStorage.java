/*
 * Serializer for Atomos shots that passes the descriptive metadata store on to ShotInfoSerializer
 * and rebuilds each shot as an AtomosClip, so restored shots still pick their first essence as
 * best.
 */
package de.lanteno.media.components.format.atomos;

import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfoSerializer;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

class AtomosStorage extends ShotInfoSerializer {
	final AtomosFormat format;

	AtomosStorage(AtomosFormat format, DescriptiveMetadataStore storage) {
		super(storage);
		this.format = format;
	}

	@Override
	public EssenceShotInfo createShotInfo(MediaHandler handler) {
		return new AtomosClip(handler);
	}

}
