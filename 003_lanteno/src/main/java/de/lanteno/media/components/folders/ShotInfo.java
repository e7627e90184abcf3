/*
 * A shot made of an ordered list of essence files. The first file serves as thumbnail, label and
 * sole proxy, while the whole list serves as the secondaries and, once concatenated, as the
 * primary. Optional descriptive metadata is kept alongside.
 */
package de.lanteno.media.components.folders;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class ShotInfo extends Clip2 {
    private List<RegularFile> essences = Lists.newArrayList();
    private DescriptiveMetaData metadata;

    public ShotInfo(MediaContainer container) {
        super(container);
    }

    public void addEssence(RegularFile file) {
        essences.add(file);
    }

    public List<RegularFile> getEssences() {
        return essences;
    }

    @Override
    public String getLabel() {
        RegularFile thumbnail = getThumbnail();
        return thumbnail != null ? thumbnail.getName() : null;
    }

    @Override
    public RegularFile getPrimary() {
        // Passes the current essence list to MediaConcat.concatenate on every call, so essences
        // added later are included.
        return MediaConcat.concatenate(essences);
    }

    @Override
    public List<RegularFile> getSecondaries() {
        // Returns the live list, which also contains the first essence; findEssence therefore
        // checks the thumbnail first so that this file is reported as primary.
        return essences;
    }

    @Override
    @Nonnull
    public List<FsNode> getProxies() {
        RegularFile proxy = getThumbnail();
        return proxy != null ? Collections.singletonList(proxy) : Collections.emptyList();
    }

    @Nullable
    @Override
    public RegularFile getThumbnail() {
        return essences.size() > 0 ? essences.get(0) : null;
    }

    @Override
    public RegularFile getProxySecondary() {
        return null;
    }

    @Override
    public RegularFile getThumbnailFile() {
        return null;
    }

    @Override
    public DescriptiveMetaData getShotInfo() {
        return metadata;
    }

    public void setMetadata(DescriptiveMetaData shotInfo) {
        this.metadata = shotInfo;
    }

    @Override
    public boolean hasSidecar() {
        // True only when there are two or more essences, that is, at least one file beyond the
        // first.
        return essences.size() > 1;
    }
}
