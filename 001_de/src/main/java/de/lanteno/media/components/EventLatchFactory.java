/*
 * Static factories that build single-count event latches for resource, volume-provider, activity
 * and index events. Each factory pairs an EventLatch with a predicate that decides which events
 * count. The matchers log through the shared logger declared here.
 */
package de.lanteno.media.components;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.VolumeProviderNotification;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLatchFactory {

	static Logger log = LoggerFactory.getLogger(EventLatchFactory.class);

	public static EventLatch<ResourceEvent> resourceLatch(final EventBus bus, final ResourceEventType type, final FsNode r) {
		// Uses matchAll = true, so only an event whose path list is exactly this one node's path
		// releases the latch; a batch event that also names other paths does not.
		return resourceLatchMatching(bus, type, r, true);
	}

	public static EventLatch<ResourceEvent> resourceLatchMatching(final EventBus bus, final ResourceEventType type, final FsNode r, final boolean matchAll) {
		return new EventLatch<>(bus, ResourceEvent.class, new ResourceEventMatcher(type, matchAll, r), 1);
	}

	public static EventLatch<VolumeProviderNotification> volumeLatch(final EventBus bus, final VolumeProvider volumeProvider) {
		return new EventLatch<>(bus, VolumeProviderNotification.class, new Predicate<VolumeProviderNotification>() {
			@Override
			public boolean apply(final VolumeProviderNotification event) {
				// The event's provider is the receiver of equals, so an event carrying no provider
				// fails with NullPointerException.
				final boolean matches = event.getProvider().equals(volumeProvider);

				if (log.isDebugEnabled()) {
					log.debug("Checking volume provider state event " + event + " against volume provider " + volumeProvider + ", match = "
							+ matches);
				}

				return matches;
			}
		}, 1);
	}

	/**
	 * Releases on a single event whose set of paths equals the set of the given nodes' ids. Order
	 * and repeats are ignored, but a partial or larger set does not match.
	 */
	public static EventLatch<ResourceEvent> resourcesLatch(final EventBus bus, final ResourceEventType type, final FsNode... resources) {
		return new EventLatch<ResourceEvent>(bus, ResourceEvent.class, new ResourcesEventMatcher(resources, type), 1);
	}

	public static EventLatch<ActivityEvent> activityLatch(final EventBus bus, final ActivityEventType type) {
		return new EventLatch<ActivityEvent>(bus, ActivityEvent.class, new ActivityEventMatcher(type), 1);
	}

	public static EventLatch<IndexEvent> indexLatch(final EventBus bus, final IndexEventType type) {
		return new EventLatch<>(bus, IndexEvent.class, new IndexEventMatcher(type), 1);
	}

	public static EventLatch<IndexEvent> indexItemLatch(final EventBus bus, final IndexEventType type, final FsNode item) {
		// Unlike resourceLatch, this defaults to matchAll = false.
		return indexItemLatchMatching(bus, type, item, false);
	}

	/**
	 * Entries that share a location collapse into one set element, and an empty collection yields
	 * an empty set.
	 */
	static Set<FsPath> toResourceIds(final Collection<? extends IndexEntry> items) {
		return Sets.newHashSet(Iterables.transform(items, new Function<IndexEntry, FsPath>() {
			@Override
			public FsPath apply(final IndexEntry item) {
				return item.getLocation();
			}
		}));
	}

	public static EventLatch<IndexEvent> indexItemLatchMatching(final EventBus bus, final IndexEventType type, final FsNode r, final boolean matchAll) {
		return new EventLatch<IndexEvent>(bus, IndexEvent.class, new IndexEventResourceMatcher(type, r, matchAll), 1);
	}

	public static EventLatch<IndexEvent> indexResourcesLatch(final EventBus bus, final IndexEventType type, final FsNode... items) {
		// The items matcher keeps state between events, so the given items may arrive spread over
		// several events of this type rather than all in one.
		return new EventLatch<IndexEvent>(bus, IndexEvent.class, new IndexItemsMatcher(items, type), 1);
	}

}
