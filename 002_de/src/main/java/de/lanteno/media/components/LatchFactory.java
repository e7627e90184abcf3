/*
 * Static factory for one-shot EventLatch instances: each method pairs an event class with a
 * matcher, and the latch subscribes to the given bus at construction and counts down once, on the
 * first event its matcher accepts. The matchers share this class's logger for their debug output.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.ProviderCache;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;
import de.lanteno.support.events.EventBus;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class LatchFactory
{
  /**
   * Package-visible and static so the matcher classes can log through it.
   */
  static Logger log = LoggerFactory.getLogger(LatchFactory.class);
  
  /**
   * Creates a latch waiting for specific resource index updates.
   * 
   * @return CountDownLatch
   */
  public static EventLatch<VolumeProviderResourceEvent> resourceLatch(EventBus eventBus, ResourceEventType type, final RegularFile resource)
  {
    // Accepts only an event of the given type whose path list is exactly the one path of this
    // file.
    return new EventLatch<VolumeProviderResourceEvent>(eventBus, VolumeProviderResourceEvent.class, new ResourceEventMatcher(type, resource), 1);
  }

  public static EventLatch<ProviderCache> volumeProviderLatch(EventBus eventBus, final FileSystemProvider provider)
  {
    return new EventLatch<ProviderCache>(eventBus, ProviderCache.class, new Predicate<ProviderCache>()
    {
      public boolean apply(ProviderCache event)
      {
        // Uses equals on the provider rather than identity, unlike the provider check in
        // IndexEventResourceMatcher.
        boolean match = event.getProvider().equals(provider);
        if (log.isDebugEnabled())
          log.debug("Checking volume provider state event " + event + " against volume provider " + provider + ", match = " + match);

        return match;
      }
    }, 1);
  }

  /**
   * Creates a latch waiting for specific resource index updates.
   */
  public static EventLatch<VolumeProviderResourceEvent> resourcesLatch(EventBus eventBus, ResourceEventType type, RegularFile... resources)
  {
    // The event's path set must equal the set of all given files' ids, so a single event has to
    // cover every file at once.
    return new EventLatch<VolumeProviderResourceEvent>(eventBus, VolumeProviderResourceEvent.class, new ResourcesEventMatcher(resources, type), 1);
  }

  public static EventLatch<ActivityEvent> activityLatch(EventBus eventBus, final ActivityEventType type)
  {
    return new EventLatch<ActivityEvent>(eventBus, ActivityEvent.class,new ActivityEventMatcher(type), 1);
  }

  /**
   * Creates a latch waiting for specific index event types.
   */
  public static EventLatch<IndexEvent> indexTypeLatch(EventBus eventBus, IndexEventType type)
  {
    return new EventLatch<IndexEvent>(eventBus, IndexEvent.class, new IndexEventTypeMatcher(type), 1);
  }

  /**
   * Creates a latch waiting for a specific resource update.
   * 
   * @param type the event type
   * @param resource the resource in question
   */
  public static EventLatch<IndexEvent> indexResourceLatch(EventBus eventBus, final IndexEventType type, RegularFile resource)
  {
    // Children matching off: only an event with exactly one entry located at the file counts.
    return indexResourceLatchFiltered(eventBus, type, resource, false);
  }

  static Set<FsPath> resourceIdsOf(Collection< ? extends IndexEntry> items)
  {
    // Collecting into a set drops duplicates, so two entries at the same location give one path.
    return Sets.newHashSet(Iterables.transform(items, item -> item.getLocation()));
  }

  public static EventLatch<IndexEvent> indexResourceLatchFiltered(EventBus eventBus, final IndexEventType type, RegularFile resource, boolean matchChildren)
  {
    return new EventLatch<IndexEvent>(eventBus, IndexEvent.class, new IndexEventResourceMatcher(type, resource, matchChildren), 1);
  }

  public static EventLatch<IndexEvent> indexResourcesLatch(EventBus eventBus, final IndexEventType type, RegularFile... resources)
  {
    // Unlike resourcesLatch, the files may arrive spread over several events; the matcher keeps a
    // shrinking set of pending paths, so every latch needs its own instance, and the latch fires
    // on the event that clears the last one.
    return new EventLatch<IndexEvent>(eventBus, IndexEvent.class, new PendingResourcesMatcher(resources, type), 1);
  }

}
