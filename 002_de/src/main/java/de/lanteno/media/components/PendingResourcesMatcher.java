/*
 * Stateful predicate that tracks which of a fixed set of file paths have yet to appear in index
 * events of one type. Each event of that type removes the paths it carries from the pending set,
 * and the predicate turns true once the set is empty, so it accepts the event that completes the
 * set.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.media.components.index.FolderEntry;
import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.media.components.index.IndexEvent;
import de.lanteno.media.components.index.IndexEventType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

final class PendingResourcesMatcher implements Predicate<IndexEvent> {

  /**
   * Mutated by every matching event and never refilled, so an instance cannot be reused.
   */
  Set<FsPath> pendingIds;
  final RegularFile[] resources;
  final IndexEventType indexType;

  PendingResourcesMatcher(RegularFile resources[], IndexEventType indexType2)
  {
    this.resources = resources;
    this.indexType = indexType2;
    pendingIds = Sets.newHashSet(Iterables.transform(Arrays.asList(this.resources), new ResourceIdFunction(this)));
  }

  public boolean isSatisfied(IndexEvent event)
  {
    boolean match = event.getType() == this.indexType;
    // Events of other types change nothing but still report whether the set is already empty.
    if (match) {
      switch (indexType) {
      case FOLDERS_ADDED:
        removeIds(Lists.newArrayList(Iterables.transform(event.getAddedFolders(), IndexEntry.<FolderEntry> toResourceFunction())));
        break;
      case FOLDERS_REMOVED:
        removeIds(event.getRemovedFolders());
        break;
      case ITEMS_ADDED:
        removeIds(Lists.newArrayList(Iterables.transform(event.getAddedItems(), IndexEntry.toResourceFunction())));
        break;
      case ITEMS_REMOVED:
        removeIds(Lists.newArrayList(Iterables.transform(event.getRemovedItems(), IndexEntry.toResourceFunction())));
        break;
      case ITEMS_MODIFIED:
        removeIds(Lists.newArrayList(Iterables.transform(event.getModifiedItems(), new ItemIdFunction(this))));
        break;
      default:
        throw new IllegalStateException("don't know how to handle event type " + indexType);
      }
    }

    // E.g. files /a and /b: an event adding /a returns false, a later one adding /b returns true;
    // an empty file array returns true on the first event.
    return pendingIds.isEmpty();
  }

  private void removeIds(Collection<FsPath> ids)
  {
    pendingIds.removeAll(ids);
  }

  public boolean apply(IndexEvent event)
  {
    return isSatisfied(event);
  }
}
