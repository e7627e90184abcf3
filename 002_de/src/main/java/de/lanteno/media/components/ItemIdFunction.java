/*
 * Maps a pair of indexed items to the resource path of its first item, which
 * PendingResourcesMatcher uses to tick off modified entries.
 */
package de.lanteno.media.components;

import com.google.common.base.Function;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.IndexedItem;
import de.lanteno.content.FsPath;

class ItemIdFunction implements Function<Pair<IndexedItem, IndexedItem>, FsPath>
{
  final PendingResourcesMatcher matcher;

  ItemIdFunction(PendingResourcesMatcher pendingresourcesmatcher)
  {
    matcher = pendingresourcesmatcher;
  }

  public FsPath apply(Pair<IndexedItem, IndexedItem> input)
  {
    return input.first.getResource();
  }
}
