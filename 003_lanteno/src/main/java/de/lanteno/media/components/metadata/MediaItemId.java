/*
 * Wraps one string as an identifier; its name, value and text form are all that string, which may
 * be null.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.base.Nameable;

public class MediaItemId implements Nameable {

   private final String value;

   public MediaItemId(final String value) {
      this.value = value;
   }

   @Override
   public String getName() {
      return value;
   }

   public String getValue() {
      return value;
   }
   
   @Override
   public String toString() {
      return value;
   }

   /**
    * Hash and equality depend only on value, with null allowed, so two instances with the same
    * string match in tag lookups such as findTagAssignments and as hash keys.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((value == null) ? 0 : value.hashCode());
      return result;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Uses exact class equality, so an instance of a subclass never equals a plain MediaItemId with
      // the same value.
      if (getClass() != obj.getClass())
         return false;
      MediaItemId other = (MediaItemId) obj;
      if (value == null) {
         if (other.value != null)
            return false;
      } else if (!value.equals(other.value))
         return false;
      return true;
   }

}
