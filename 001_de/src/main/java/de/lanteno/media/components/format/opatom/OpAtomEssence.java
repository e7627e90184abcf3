/*
 * Represents one OP-Atom shot as the list of MXF essence files grouped for it. Its entries and its
 * best essence are both derived from that list.
 */
package de.lanteno.media.components.format.opatom;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.format.EssenceShotInfo;
import de.lanteno.media.components.format.MediaHandler;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class OpAtomEssence extends EssenceShotInfo {
    public OpAtomEssence(MediaHandler handler) {
        super(handler);
    }

    /**
     * Delegates the choice among the shot's essence files to MediaConcat.selectBest.
     */
    @Override
    public RegularFile getBestEssence() {
        return MediaConcat.selectBest(getEssenceList());
    }

    @Override
    @Nonnull
    public List<FsNode> getEntries() {
        // Upcasts each RegularFile to FsNode into a new list.
        return getEssenceList().stream().map(x -> (FsNode)x).collect(Collectors.toList());
    }

}
