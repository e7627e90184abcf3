/*
 * Serializer that gives each MediaHandler a fresh OpAtomEssence when shot info is created.
 */
package de.lanteno.media.components.format.opatom;

import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.ShotInfoSerializer;
import de.lanteno.media.components.format.MediaHandler;

/**
 * Serializer that creates {@link OpAtomEssence} shot info objects.
 */
class OpAtomEssenceFactory extends ShotInfoSerializer {
    /**
     * Holds the format passed in by OpAtomFormat.getSerializer.
     */
    final OpAtomFormat format;

    OpAtomEssenceFactory(OpAtomFormat format) {
        super();
        this.format = format;
    }

    @Override
    protected EssenceShotInfo createShotInfo(MediaHandler handler) { return new OpAtomEssence(handler); }

}
