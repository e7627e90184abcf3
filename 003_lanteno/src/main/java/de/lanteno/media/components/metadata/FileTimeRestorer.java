/*
 * As a processing listener, each AV, audio or picture record passes its item to restoreTimes. When
 * the time shift lies in the past, restoreTimes moves the item's creation time by the shift, keeps
 * the gap between creation and modification, sets access to now and queues the item. getResult
 * then runs refreshPendingItems, which clears each queued item's cached metadata, enqueues a
 * priority refresh of its file data and hands the list to batchWriter. setTimeShift must be called
 * before any record arrives, since restoreTimes reads timeShift unconditionally.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.cache.TimeShift;
import com.google.common.collect.Lists;

import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MediaProvider;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.media.components.extraction.ProcessingListener;

import jakarta.inject.Inject;

import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shifts the file timestamps of processed items and refreshes those items afterwards.
 */
public class FileTimeRestorer implements ProcessingListener {

   @Inject
   private MediaMetadataCache store;

   @Inject
   private VolumeService batchWriter;

   private Logger logger = LoggerFactory.getLogger(FileTimeRestorer.class);

   private TimeShift timeShift;

   /**
    * Items whose file timestamps were changed, in arrival order, waiting for refreshPendingItems.
    */
   private List<Entry> pendingItems = Lists.newArrayList();

   public void setTimeShift(final TimeShift timeShift) {
      this.timeShift = timeShift;
   }

   @Override
   public void onAVRecord(final AVContentRecord avRecord) {
      restoreTimes(avRecord.getItem());
   }

   @Override
   public void onAudioRecord(final AVContentRecord audioRecord) {
      restoreTimes(audioRecord.getItem());
   }

   @Override
   public void onPictureRecord(final PictureContentRecord pictureRecord) {
      restoreTimes(pictureRecord.getItem());
   }

   /**
    * Declared as Void and returns null so that it can serve as getResult's value. Each item is
    * re-enqueued in REFRESH mode with priority 100 for FILE_DATA, passing this restorer as
    * listener, and the whole list then goes to batchWriter.removeFiles.
    */
   public Void refreshPendingItems() {
      for (Entry item : pendingItems) {
         store.clearCache(FileHelper.asItem(FileHelper.contentToFile(item)));
         MediaProvider mediaProvider = item.getService(MediaProvider.class);
         mediaProvider.enqueueWithPriority(item.getPath(), IndexingMode.REFRESH, 100, this, VolumeService.MetadataKind.FILE_DATA);
      }
      batchWriter.removeFiles(pendingItems);
      return null;
   }

   private void restoreTimes(final Entry item) {
      // If the shift is not in the past, the item keeps its times and is not queued.
      if (timeShift.isInPast()) {
         Date lastModified = item.getLastModified();
         Date created = item.getCreationTime();

         Date shiftedDate = timeShift.shiftDate(created);
         Instant shiftedInstant = shiftedDate.toInstant();

         logger.debug("Changing created of item {}: from {} to {}", item.getPath(), created, shiftedDate);

         // the offset between created and lastModified should be preserved
         Duration increment = Duration.between(created.toInstant(), lastModified.toInstant());
         // For example, created 10:00 and modified 10:30 with a shift that moves creation to 08:00
         // gives a new modification time of 08:30.
         Instant newLastModified = shiftedInstant.plus(increment);
         logger.debug("Changing lastModified of item {}: from {} to {}", item.getPath(), lastModified, new Date(newLastModified.toEpochMilli()));

         FileTime ftModified = FileTime.from(newLastModified);
         // Access time is set to the moment of the change instead of being shifted.
         FileTime ftAccessed = FileTime.from(Instant.now());
         FileTime ftCreated = FileTime.from(shiftedDate.toInstant());
         FileTimestampUtils.setFileTimestamps(FileHelper.contentToFile(item), ftModified, ftAccessed, ftCreated);

         pendingItems.add(item);
      }
   }

   @Override
   public Object getResult() {
      return refreshPendingItems();
   }

}
