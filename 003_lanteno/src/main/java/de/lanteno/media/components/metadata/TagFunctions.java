package de.lanteno.media.components.metadata;

import com.google.common.base.Function;

public class TagFunctions {

   /**
    * Maps an assignment to its tag. A null input throws.
    */
   public static Function<TagAssignment, MediaId> tagExtractor() {
      return new Function<TagAssignment, MediaId>() {
         @Override
         public MediaId apply(final TagAssignment input) {
            return input.getTag();
         }
      };
   }

}
