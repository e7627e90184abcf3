/*
 * Wraps an already-built list of volume entries as a Listing whose iterator hands out only the
 * entries the filter accepts.
 */
package de.lanteno.media.components.s3;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

class ObjectIterable implements Listing<FsNode>
{
   final List items;
   final Predicate filter;
   final S3FileSystem owner;

   ObjectIterable(final S3FileSystem owner, final List list, final Predicate filter)
   {
      this.owner = owner;
      this.items = list;
      this.filter = filter;
   }

   @Nonnull
   @Override
   public Iterator<FsNode> iterator()
   {
      // Filtering is lazy, so each new iterator tests every item against the filter again.
      return Iterators.filter(items.iterator(), filter);
   }

}
