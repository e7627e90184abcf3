package de.lanteno.media.components.format;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ShotInfo represents a media entity belonging to a shot and its housekeeping
 * entries.
 * 
 */
public abstract class ShotInfo {
    
    /**
     * The handler that found this shot or that it was deserialized into.
     */
    protected final MediaHandler handler;

    protected ShotInfo(MediaHandler handler) {
        this.handler = handler;
    }
    
    public MediaHandler getHandler() {
        return handler;
    }
    
    public abstract String getName();
    
    public abstract RegularFile getBestEssence();
    
    public abstract List<RegularFile> getEssences();
    
    @Nonnull
    public abstract List<FsNode> getEntries();

    @Nullable
    public abstract RegularFile getFirstEssence();
    
    public abstract RegularFile getProxy();
    
    public abstract RegularFile getThumbnail();

    /**
     * Defaults: no metadata, no multiple essences and no proxy spread over several files;
     * subclasses override these as needed.
     */
    public DescriptiveMetaData getMetadata() {
        return null;
    }

    public boolean hasMultipleEssences() {
        return false;
    }

    public boolean isProxySpanned() {
        return false;
    }
}
