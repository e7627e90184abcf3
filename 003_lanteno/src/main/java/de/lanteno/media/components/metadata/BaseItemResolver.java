/*
 * Declares how a MountPath maps to a RegularFile on the local and remote side; resolveParent
 * returns null unless a subclass overrides it.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;

public abstract class BaseItemResolver {

   public abstract RegularFile resolveLocal(MountPath item);

   public abstract RegularFile resolveRemote(MountPath item);

   /**
    * Returns null unless a subclass overrides it.
    */
   public RegularFile resolveParent(final MountPath item) {
      return null;
   }

}
