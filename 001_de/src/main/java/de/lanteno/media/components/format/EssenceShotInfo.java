/*
 * Represents one shot as an ordered list of essence files plus optional descriptive metadata,
 * filled through addEssence and setMetadata, as ShotInfoSerializer does when reading shots back.
 * The first essence in the list gives the name, the single entry and the primary role, while
 * getBestEssence joins every essence through MediaConcat. getProxy and getThumbnail always return
 * null.
 */
package de.lanteno.media.components.format;

import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EssenceShotInfo extends ShotInfo {

    /**
     * Insertion order matters because index 0 is the first essence; getEssenceList and getEssences
     * both return this same list object, so changes made by callers show up here.
     */
    private List<RegularFile> essences;
    private DescriptiveMetaData metadata;

    public EssenceShotInfo(MediaHandler handler) {
        super(handler);
        essences = Lists.newArrayList();
    }

    public void addEssence(RegularFile meta) {
        essences.add(meta);
    }

    public List<RegularFile> getEssenceList() {
        return essences;
    }

    @Override
    public String getName() {
        // Null when no essence has been added yet.
        RegularFile primaryFile = getFirstEssence();
        return primaryFile != null ? primaryFile.getName() : null;
    }

    @Override
    public RegularFile getBestEssence() {
        return MediaConcat.concatenate(essences);
    }

    @Override
    public List<RegularFile> getEssences() {
        return essences;
    }

    @Override
    @Nonnull
    public List<FsNode> getEntries() {
        RegularFile primaryFile = getFirstEssence();
        // Never null, as ShotInfo requires: a one-element list with the first essence, or an empty
        // list.
        return primaryFile != null ? Collections.singletonList(primaryFile) : Collections.emptyList();
    }

    @Nullable
    @Override
    public RegularFile getFirstEssence() {
        return essences.size() > 0 ? essences.get(0) : null;
    }

    @Override
    public RegularFile getProxy() {
        return null;
    }

    @Override
    public RegularFile getThumbnail() {
        return null;
    }

    @Override
    public DescriptiveMetaData getMetadata() {
        return metadata;
    }
    
    public void setMetadata(DescriptiveMetaData metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean hasMultipleEssences() {
        // True for two or more essences, e.g. 2 gives true while 1 or 0 gives false.
        return essences.size() > 1;
    }
    
}
