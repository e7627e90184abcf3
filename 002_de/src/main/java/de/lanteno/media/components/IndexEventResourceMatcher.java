/*
 * Decides whether an index event concerns one file-system node. The event must have the configured
 * type and come from the very volume provider object the node adapts to, and then the node's path
 * must appear among the event's entries for that type. With matchChildren off, only a single-entry
 * event located exactly at the node matches; with it on, a multi-entry event that lists the node
 * also matches.
 */
package de.lanteno.media.components;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.FolderIndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;

import java.util.Collection;

final class IndexEventResourceMatcher implements Predicate<IndexEvent> {

  final IndexEventType indexType;
  final FsNode resource;
  /**
   * Chooses whether the path may be one entry among many; single-entry events located at the path
   * match either way.
   */
  final boolean matchChildren;

  IndexEventResourceMatcher(IndexEventType type, FsNode resource, boolean matchChildren)
  {
    this.indexType = type;
    this.resource = resource;
    this.matchChildren = matchChildren;
  }

  public boolean matches(IndexEvent indexEvent)
  {
    boolean match = false;
    boolean typeMatch = indexEvent.getType() == this.indexType;
    boolean providerMatch;

    // making sure this event matches the same provider
    try {
      // Identity comparison, not equals; if adapting the node fails, the check aborts with an
      // unchecked exception rather than returning false.
      providerMatch = indexEvent.getProvider() == resource.adaptTo(VolumeProvider.class);
    } catch (Exception e) {
      throw new IllegalStateException("Error determining volume provider", e);
    }

    if (typeMatch && providerMatch) {
      switch (indexType) {
      case FOLDERS_ADDED: {
        Collection<FolderIndexEntry> addedFolders = indexEvent.getAddedFolders();
        // Parsed as (matchChildren && listed) || (exactly one entry && equal); e.g. with
        // matchChildren false, an event adding folders /a and /b never matches /a, while an event
        // adding only /a does.
        match = matchChildren && EventLatchFactory.toResourceIds(addedFolders).contains(resource.getPath()) || addedFolders.size() == 1 && resource.getPath().equals((addedFolders.iterator().next().getLocation()));
      }
        break;
      case FOLDERS_REMOVED: {
        Collection<FsPath> removedFolders = indexEvent.getRemovedFolders();
        // Removed folders are already paths, so they are compared without mapping.
        match = matchChildren && removedFolders.contains(resource.getPath()) || removedFolders.size() == 1 && resource.getPath().equals(removedFolders.iterator().next());
      }
        break;
      case ITEMS_ADDED: {
        Collection<MediaItem> addedItems = indexEvent.getAddedItems();
        match = matchChildren && EventLatchFactory.toResourceIds(addedItems).contains(resource.getPath()) || addedItems.size() == 1 && resource.getPath().equals(addedItems.iterator().next().getLocation());
      }
        break;
      case ITEMS_REMOVED: {
        Collection<MediaItem> removedItems = indexEvent.getRemovedItems();
        match = matchChildren && EventLatchFactory.toResourceIds(removedItems).contains(resource.getPath()) || removedItems.size() == 1 && resource.getPath().equals((removedItems.iterator().next().getLocation()));
      }
        break;
      case ITEMS_MODIFIED: {
        Collection<Pair<MediaItem, MediaItem>> modifiedItems = indexEvent.getModifiedItems();
        // For modified items only the first item of each pair is compared against the path.
        match = matchChildren && Sets.newHashSet(Iterables.transform(modifiedItems, new Function<Pair<MediaItem, MediaItem>, FsPath>() {

          public FsPath apply(Pair<MediaItem, MediaItem> arg0)
          {
            return arg0.first.getLocation();
          }
        })).contains(resource.getPath()) || modifiedItems.size() == 1 && resource.getPath().equals(modifiedItems.iterator().next().first.getLocation());
      }
        break;
      case FOLDER_UPDATE_REQUEST_PROCESSED:
        // Matched against the event's trigger path alone; matchChildren plays no part here.
        match = resource.getPath().equals(indexEvent.getTrigger().getPath());
        break;
      default:
        // Reached only after type and provider matched, so a matcher built for any other type
        // throws on the first such event from its provider.
        throw new IllegalStateException("don't know how to handle event type " + indexType);
      }
    }

    boolean fullMatch = match && typeMatch;
    if (EventLatchFactory.log.isDebugEnabled())
      EventLatchFactory.log.debug("Checking index event " + indexEvent + " against type " + this.indexType + " and resource " + this.resource + ", match = " + fullMatch + ", provider match = " + providerMatch + ", resource match = " + match);

    return fullMatch;
  }

  public boolean apply(IndexEvent event)
  {
    return matches(event);
  }
}
