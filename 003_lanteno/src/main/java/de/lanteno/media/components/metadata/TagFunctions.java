/*
 * Supplies a Guava Function that maps a TagAssignment to its tag, the same mapping
 * DescriptiveMetaData.getItems applies inline.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Function;

public class TagFunctions {

   public static Function<TagAssignment, MediaItemId> tagExtractor() {
      return new Function<TagAssignment, MediaItemId>() {
         @Override
         public MediaItemId apply(final TagAssignment input) {
            return input.getTag();
         }
      };
   }

}
