/*
 * Builds EventWaiter instances whose predicates pick out one kind of event from the EventBroker.
 * Resource events are matched by type and path set, provider state events by provider, and
 * activity and index events by type. Further matchers accept index events that name one given
 * resource or a set of resources. Every factory hands EventWaiter a count of 1, so each waiter
 * releases on its first matching event. The index matchers turn MediaItem locations and folder
 * records into Path2 values via pathOf, toItemIds and toResourceIds, so they can be compared with
 * FileObject.getPath().
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.content.FileObject;
import de.lanteno.content.Path2;
import de.lanteno.inject.event.EventBroker;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.index.FolderIndexingInfo;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.MediaProvider;
import de.lanteno.media.components.index.MediaRecord;
import de.lanteno.media.components.index.VolumeIndexEvent;
import de.lanteno.media.components.index.VolumeIndexEvent.IndexEventType;
import de.lanteno.media.components.index.VolumeResourceEvent;
import de.lanteno.media.components.index.VolumeStateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.google.common.base.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMatchers {
	
	/**
	 * Shared by every predicate built here; each one logs the event, the expected values and the
	 * outcome.
	 */
	private static Logger log = LoggerFactory.getLogger(EventMatchers.class);
	
	/**
	 * Returns a EventWaiter which expects a certain resource
	 * event.
	 */
	public static EventWaiter<VolumeResourceEvent> resourceWaiter(
			EventBroker eventBus,
	        final VolumeResourceEvent.ResourceEventType type,
	        final FileObject resource) {
		// Passes recursive = true, which in the overload below demands that the event name exactly
		// one path, the resource's own.
		return resourceWaiter(eventBus, type, resource, true);
	}

    /**
     * As resourceWaiter(eventBus, type, resource), but allows to define whether the event's paths must
     * consist of exactly the resource's path or only contain it.
     * @see #resourceWaiter(EventBroker, ResourceEventType, FileObject)
     */
    public static EventWaiter<VolumeResourceEvent> resourceWaiter(
            EventBroker eventBus,
            final VolumeResourceEvent.ResourceEventType type,
            final FileObject resource, final boolean recursive) {
        // The anonymous predicate's apply only delegates to matches, which holds the check and the
        // debug log.
        return new EventWaiter<>(eventBus,
                VolumeResourceEvent.class,
                new Predicate<VolumeResourceEvent>() {
                    @Override
                    public boolean apply(VolumeResourceEvent input) {
                        return matches(input);
                    }

                    public boolean matches(VolumeResourceEvent input) {
                        // Copying the event paths into an ArrayList lets List.equals compare them
                        // with the singleton list element by element. With recursive = true, paths
                        // [a] match resource a but [a, b] do not; with recursive = false both
                        // match, because contains only asks that a be present.
                        ArrayList<Path2> paths = Lists.newArrayList(input.getPaths());
                        boolean match =
                                input.getType() == type
                                        &&
                                        (recursive ? paths.equals(Collections.singletonList(resource.getPath())) :
                                                paths.contains(resource.getPath()));
                        // The isDebugEnabled guard keeps the string concatenation from running
                        // when debug logging is off.
                        if (log.isDebugEnabled()) {
                            log.debug("Checking resource event " + input + " against type " + type
                                    + " and resource " + resource + ", match = " + match);
                        }
                        return match;
                    }
                }, 1);
    }
	
	/**
	 * Returns an EventWaiter which expects a certain provider state
	 * event.
	 */
	public static EventWaiter<VolumeStateEvent> volumeProviderStateWaiter(EventBroker eventBus,
	        final MediaProvider provider) {
		return new EventWaiter<>(eventBus,
		        VolumeStateEvent.class, input -> {
		            // Any state event from the given provider matches, whatever state it reports;
		            // providers are compared with equals.
		            boolean match = input.getProvider().equals(provider);
		            if (log.isDebugEnabled()) {
		                log.debug("Checking volume provider state event " + input + " against volume provider " + provider + ", match = "
		                        + match);
		            }
		            return match;
                }, 1);
	}

	/**
	 * Returns a EventWaiter which expects a certain resource event
	 * for all given resources.
	 */
	public static EventWaiter<VolumeResourceEvent> resourcesWaiter(
			EventBroker eventBus,
	        final VolumeResourceEvent.ResourceEventType type,
	        final FileObject... resources) {
		return new EventWaiter<>(eventBus,
		        VolumeResourceEvent.class,
		        new Predicate<VolumeResourceEvent>() {
					@Override
					public boolean apply(VolumeResourceEvent input) {
						return matches(input);
					}
					
					public boolean matches(
					        VolumeResourceEvent input) {
						// Both sides become sets, so order and duplicates are ignored but the
						// distinct paths must agree exactly: for resources a and b, event paths
						// [b, a, a] match, while [a] or [a, b, c] do not.
						Set<Path2> eventPaths =
								Sets.newHashSet(input.getPaths());
						HashSet<Path2> resourcePaths = 
								Sets.newHashSet(Iterables.transform(Arrays.asList(resources), FileObject::getPath));
						boolean match =
								input.getType() == type
								&& eventPaths.equals(resourcePaths);
						if (log.isDebugEnabled()) {
		                    log.debug("Checking resource event " + input + " against type " + type
		                            + " and resources " + resourcePaths + ", match = " + match);
		                }
						return match;
					}
				}, 1);
	}
	
	/**
	 * Returns a EventWaiter which expects a certain ActivityEventType.
	 */
	public static EventWaiter<ActivityEvent> activityEventWaiter(EventBroker eventBus,
	        final ActivityEventType type) {
		return new EventWaiter<>(eventBus,
		        ActivityEvent.class, new Predicate<ActivityEvent>() {
					@Override
					public boolean apply(ActivityEvent input) {
						return matches(input);
					}
					public boolean matches(ActivityEvent input) {
						boolean match = input.getType() == type;
						// Placeholder logging formats the message only when debug is enabled, so
						// no explicit guard is needed here.
						log.debug("Checking activity event {}, match = {}", input, match);
						return match;
					}
				}, 1);
	}
	
	/**
	 * Matches any index event of the given type, from any provider and for any resource.
	 */
	public static EventWaiter<VolumeIndexEvent> indexEventWaiter(EventBroker eventBus,
	        final IndexEventType type) {
		return new EventWaiter<>(eventBus,
		        VolumeIndexEvent.class,
		        input -> {
                    boolean match = input.getType() == type;
                    if (log.isDebugEnabled()) {
                        log.debug("Checking index event " + input + " against type " + type
                                + ", match = " + match);
                    }
                    return match;
                }, 
		        1);
	}
	
	/**
	 * Returns a EventWaiter which expects a certain IndexEventType providing a resource.
	 */	
	public static EventWaiter<VolumeIndexEvent> indexResourceWaiter(
			EventBroker eventBus,
			final IndexEventType type,
			final FileObject resource) {
		// Passes recursive = false, so only an index event listing exactly one entry, at the
		// resource's path, will match.
		return indexResourceWaiterOptional(eventBus, type, resource, false);
	}

    /**
     * Collects the Path2 of each folder record into a set for membership tests.
     */
    private static Set<Path2> toResourceIds(Collection<? extends MediaRecord> records) {
        return Sets.newHashSet(Iterables.transform(records, MediaRecord::getPath));
    }

    /**
     * The program's index items name their place as an FsPath; the ids here are Path2.
     */
    private static Path2 pathOf(IndexEntry item) {
        // The comparison goes through the location's string form, so two places count as the same
        // only if their strings produce equal Path2 values.
        return Path2.of(item.getLocation().toString());
    }

    /**
     * Set of item paths, each computed by pathOf, used for the recursive membership test.
     */
    private static Set<Path2> toItemIds(Collection<? extends IndexEntry> items) {
        return Sets.newHashSet(Iterables.transform(items, EventMatchers::pathOf));
    }
	
	/**
	 * Matches an index event of the given type whose provider is the very MediaProvider object
	 * returned by resource.getService, and which names the resource. With recursive = true the
	 * resource's path may be one of many entries in the event; in every case an event with exactly
	 * one entry at that path matches.
	 */
	public static EventWaiter<VolumeIndexEvent> indexResourceWaiterOptional(
			EventBroker eventBus,
			final IndexEventType type,
			final FileObject resource,
			final boolean recursive) {
		return new EventWaiter<>(
		        eventBus, VolumeIndexEvent.class,
		        new Predicate<VolumeIndexEvent>() {
					@Override
					public boolean apply(VolumeIndexEvent input) {
						return matches(input);
					}
					
					public boolean matches(VolumeIndexEvent input) {
						boolean match = false;
						boolean typeMatch = input.getType() == type;
						boolean providerMatch;
		                try {
		                    // Providers are compared by reference, not equals. Any exception from
		                    // getService is rethrown as IllegalStateException from inside the
		                    // predicate, so it propagates out of the waiter's handleEvent.
		                    providerMatch = input.getProvider() == resource.getService(MediaProvider.class);
		                } catch (Exception e) {
		                    throw new IllegalStateException("Error determining volume provider", e);
		                }
						// The per-type checks below run only when both type and provider agree;
						// otherwise match stays false.
						if (typeMatch && providerMatch) {
    						switch (type) {
    						case ITEMS_ADDED:
    						    Collection<MediaItem> addedItems = input.getAddedItems();
    						    // Example with recursive = false: added items at [r] match
    						    // resource r, but [r, s] do not, because that branch needs exactly
    						    // one item. With recursive = true, [r, s] also matches.
    						    if ((recursive && toItemIds(addedItems).contains(resource.getPath())) ||
                                        (addedItems.size() == 1 && resource.getPath().equals(pathOf(addedItems.iterator().next())))) {
                                    match = true;
                                }
    						    break;
    						case ITEMS_MODIFIED:
    						    Collection<Pair<MediaItem, MediaItem>> modifiedItems = input.getModifiedItems();
    						    // For a modification pair the path is taken from the pair's first
    						    // item only.
    						    if ((recursive && Sets.newHashSet(Iterables.transform(modifiedItems, item -> pathOf(item.first))).contains(resource.getPath())) ||
    						            (modifiedItems.size() == 1 && resource.getPath().equals(pathOf(modifiedItems.iterator().next().first)))) {
    						        match = true;
    						    }
                                break;
    						case ITEMS_REMOVED:
    						    Collection<MediaItem> removedItems = input.getRemovedItems();
                                if ((recursive && toItemIds(removedItems).contains(resource.getPath())) ||
                                        (removedItems.size() == 1 && resource.getPath().equals(pathOf(removedItems.iterator().next())))) {
                                    match = true;
                                }
                                break;
                            
    						case FOLDERS_ADDED:
    						    Collection<FolderIndexingInfo> addedFolders = input.getAddedFolders();
    						    if ((recursive && toResourceIds(addedFolders).contains(resource.getPath())) ||
    						            (addedFolders.size() == 1 && resource.getPath().equals(addedFolders.iterator().next().getPath()))) {
                                    match = true;
                                }
    						    break;
    						case FOLDERS_REMOVED:
    						    Collection<Path2> removedFolders = input.getRemovedFolders();
                                if ((recursive && removedFolders.contains(resource.getPath())) ||
                                        (removedFolders.size() == 1 && resource.getPath().equals(removedFolders.iterator().next()))) {
                                    match = true;
                                }
                                break;          
    						case FOLDER_UPDATE_REQUEST_PROCESSED:
    						    // This type carries no entry list; the resource must equal the
    						    // path of the provider returned by getProvider2, converted through
    						    // its string form.
    						    match = resource.getPath().equals(Path2.of(input.getProvider2().getPath().toString()));
    						    break;    						
    						// Reached only when the event's type equals the requested one and that
    						// type has no branch above, so an unhandled type fails on the first
    						// such event rather than when the waiter is built.
    						default:
    							throw new IllegalStateException("don't know how to handle event type " + type);
    						}
						}

                        match = match && typeMatch;
						if (log.isDebugEnabled()) {
                            log.debug("Checking index event " + input + " against type " + type
                                    + " and resource " + resource + ", match = " + match + ", provider match = " + providerMatch + ", resource match = " + match);
                        }
                        return match;
					}
				},
				1);
	}
	
	/**
	 * Returns a EventWaiter which expects a certain IndexEventType providing all given resources.
	 */
	public static EventWaiter<VolumeIndexEvent> indexResourcesWaiter(
			EventBroker eventBus,
			final IndexEventType type,
			final FileObject... resources) {
		return new EventWaiter<>(
		        eventBus, VolumeIndexEvent.class,
		        new Predicate<VolumeIndexEvent>() {
		// Per-waiter state: the resource paths not yet seen in any event of the requested type. It
		// starts with every requested path and shrinks across events, so the resources may arrive
		// spread over several events.
		Set<Path2> remainingIds = Sets.newHashSet(Iterables.transform(Arrays.asList(resources), new Function<FileObject, Path2>(){
                    @Override
                    public Path2 apply(FileObject input) {
                        return toResourceId(input);
                    }
                    private Path2 toResourceId(FileObject resource) {
                        return resource.getPath();
                    } }));

					@Override
					public boolean apply(VolumeIndexEvent input) {
						return matches(input);
					}
					
					// The provider is not checked here. Events of other types leave the set
					// untouched but still return its current emptiness, so with no resources given
					// the first index event matches. Example: for resources a and b, ITEMS_ADDED
					// [a] leaves {b} and returns false; a later ITEMS_ADDED [b, c] empties the set
					// and returns true, and c is ignored.
					public boolean matches(VolumeIndexEvent input) {
						if (input.getType() == type) {
						    switch (type) {
						    case ITEMS_ADDED:
						        removeIds(Lists.newArrayList(Iterables.transform(input.getAddedItems(), EventMatchers::pathOf)));
						        break;
						    case ITEMS_MODIFIED:
						        removeIds(Lists.newArrayList(Iterables.transform(input.getModifiedItems(), 
                                        new Function<Pair<MediaItem, MediaItem>, Path2>() {
                                    @Override
                                    public Path2 apply(Pair<MediaItem, MediaItem> input) {
                                        // As in the single-resource matcher, only the first item
                                        // of each modified pair supplies the path.
                                        return pathOf(input.first);
                                    }})));
                                break;
						    case ITEMS_REMOVED:
						        removeIds(Lists.newArrayList(Iterables.transform(input.getRemovedItems(), EventMatchers::pathOf)));
                                break;
						    case FOLDERS_ADDED:
						        removeIds(Lists.newArrayList(Iterables.transform(input.getAddedFolders(), MediaRecord.pathFunction())));
                                break;
						    case FOLDERS_REMOVED:
						        removeIds(input.getRemovedFolders());
                                break;
						    // FOLDER_UPDATE_REQUEST_PROCESSED has no case here, so waiting for it
						    // with this matcher throws once such an event arrives.
						    default:
						        throw new IllegalStateException("don't know how to handle event type " + type);
						    }
						}
						return remainingIds.isEmpty();
					}
					
					private void removeIds(Collection<Path2> ids){
						// removeAll ignores paths that were never requested or were already
						// removed by an earlier event.
						remainingIds.removeAll(ids);
					}
				},
				1);
	}


}
