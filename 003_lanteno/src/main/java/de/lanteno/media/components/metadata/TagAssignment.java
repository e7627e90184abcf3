/*
 * Pairs a non-null tag with a timestamp, which DescriptiveMetaData takes from
 * System.currentTimeMillis. equals is not overridden, so lists match assignments by identity.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

public class TagAssignment {

   private final MediaItemId tag;

   private final long timestamp;

   public TagAssignment(final MediaItemId tag, final long timestamp) {
      Preconditions.checkNotNull(tag);
      this.tag = tag;
      this.timestamp = timestamp;
   }

   public MediaItemId getTag() {
      return tag;
   }

   public long getTimestamp() {
      return timestamp;
   }

}
