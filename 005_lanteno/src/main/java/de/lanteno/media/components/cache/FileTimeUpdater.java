/*
 * Works as an event visitor that moves the created and modified times of each visited item on disk
 * by the configured TimeShift, remembering each moved item. getResult then drops those items from
 * the metadata cache, queues a file-data refresh on each item's own provider and passes the list
 * to the registry. setTimeShift must be called before any visit, because every visit method reads
 * the shift.
 */
package de.lanteno.media.components.cache;

import com.google.common.collect.Lists;

import de.lanteno.catalog.Entry;
import de.lanteno.catalog.MediaItem;
import de.lanteno.catalog.filevolume.FileVolumes;
import de.lanteno.media.components.FileTimes;
import de.lanteno.media.components.cache.events.ItemEvent;
import de.lanteno.media.components.cache.events.ItemEventVisitor;
import de.lanteno.media.components.cache.events.ItemUpdateEvent;
import de.lanteno.media.components.mediamanager.DataScope;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.TaskType;

import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shifts the file times of the visited items and refreshes the changed items
 * in the {@link MediaProvider} that contains them.
 */
public class FileTimeUpdater implements ItemEventVisitor
{

	@Inject
	private MetadataCache fileStore;
	
	@Inject
	private ProviderRegistry library;
	
	private Logger log = LoggerFactory.getLogger(FileTimeUpdater.class);
	
	private TimeShift timeShift;
	
	/**
	 * Gathers items in visit order until applyChanges; an item reached by two events is shifted
	 * twice and appears twice.
	 */
	private List<MediaItem> changedItems = Lists.newArrayList();
	
	public void setTimeShift(TimeShift timeShift)
	{
		this.timeShift = timeShift;
	}

	@Override
	public void visit(ItemEvent event)
	{
		shiftItemTimes(event.getItem());
	}

	@Override
	public void visitChanged(ItemEvent event)
	{
		shiftItemTimes(event.getItem());
	}
	
	@Override
	public void visit(ItemUpdateEvent event)
	{
		shiftItemTimes(event.getItem());
	}
	
	@Override
	public Object getResult() {
		return applyChanges();
	}

	/**
	 * Clears the cache entry before queuing the refresh, so the refresh task reads the file again
	 * instead of reusing cached data.
	 */
	public Void applyChanges(){
		// remove references to the changed items (==invalidate cache)
		for (MediaItem item : changedItems) {
			fileStore.clearItemCache((Entry) item);
			item.lookup(MediaProvider.class).submitTaskWithPriority(item.getKey(), TaskType.REFRESH, 100, this, DataScope.FILE_DATA);			
		}
		
		library.updateItems(changedItems);
		
		return null;
	}
	
	private void shiftItemTimes(final MediaItem target){
		// update file times
		if (timeShift.isTargetBeforeNow())
		{
			Date oldModified = target.getLastModified();
			Date oldCreated = target.getCreated();
			Date newCreated = timeShift.shiftDate(oldCreated);
			
			log.debug("Changing created of item {}: from {} to {}", target.getKey(), oldCreated, newCreated);
			// keep the distance between created and modified
			Duration duration = Duration.between(oldCreated.toInstant(), oldModified.toInstant());
			Instant newModified = newCreated.toInstant().plus(duration);
			log.debug("Changing lastModified of item {}: from {} to {}", target.getKey(), oldModified, Date.from(newModified));
			
			FileTime lastModified = FileTime.from(newModified);
			// The access time is set to the current moment, not shifted.
			FileTime lastAccessed = FileTime.from(Instant.now());
			FileTime created = FileTime.from(newCreated.toInstant());
			
			FileTimes.setTimes(FileVolumes.resolve((Entry) target), lastModified, lastAccessed, created);
			
			changedItems.add(target);
		}
	}
	
	
}
