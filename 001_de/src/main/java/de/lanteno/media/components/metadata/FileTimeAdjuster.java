package de.lanteno.media.components.metadata;

import de.lanteno.media.components.cache.TimeShift;
import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.FileTimestampUtils;

import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink of an extraction run that moves the creation time of every delivered item by the chosen
 * time shift and keeps the gap to its last-modified time. The cached technical metadata and
 * thumbnails of a changed item are cleared when the run finishes.
 */
public class FileTimeAdjuster implements MediaListener<Void> {

    private static final Logger logger = LoggerFactory.getLogger(FileTimeAdjuster.class);

    private final MediaMetadataCache metadataCache;

    /**
     * Must be set before any record arrives.
     */
    private TimeShift dateMapping;

    private final List<RegularFile> pendingItems = Lists.newArrayList();

    @Inject
    public FileTimeAdjuster(MediaMetadataCache metadataCache) {
        this.metadataCache = metadataCache;
    }

    public void setDateMapping(TimeShift dateMapping) {
        this.dateMapping = dateMapping;
    }

    @Override
    public void onStart() {
        pendingItems.clear();
    }

    @Override
    public void onLoaded(ContainerResult result) {
        adjustTimes(result.getContent());
    }

    @Override
    public void onFailed(ContainerResult result) {
        adjustTimes(result.getContent());
    }

    @Override
    public void onEvent(PictureRecord result) {
        adjustTimes(result.getContent());
    }

    /**
     * Created 08:00, modified 08:30, shifted created 10:00 gives modified 10:30; access time
     * becomes now. Nothing happens unless the shifted target lies in the past.
     */
    private void adjustTimes(RegularFile item) {
        if (!dateMapping.isInPast()) {
            return;
        }
        Date created = item.getCreationTime();
        Date lastModified = item.getLastModified();
        Instant shifted = dateMapping.shiftDate(created).toInstant();
        Instant newLastModified = shifted.plus(Duration.between(created.toInstant(), lastModified.toInstant()));
        logger.debug("Changing created of item {}: from {} to {}, lastModified to {}", item, created, shifted, newLastModified);
        FileTimestampUtils.setFileTimestamps(FileUtils.fromContent(item), FileTime.from(newLastModified),
                FileTime.from(Instant.now()), FileTime.from(shifted));
        pendingItems.add(item);
    }

    @Override
    public Void getResult() {
        for (RegularFile item : pendingItems) {
            metadataCache.clearCache(item, ExtractionKind.TECHNICAL_METADATA, ExtractionKind.THUMBNAILS);
        }
        return null;
    }
}
