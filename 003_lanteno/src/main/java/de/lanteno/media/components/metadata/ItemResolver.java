/*
 * Routes both resolveLocal and resolveRemote to one package-private resolve, so a subclass in this
 * package supplies one mapping for both.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;

public abstract class ItemResolver extends BaseItemResolver {

   abstract RegularFile resolve(MountPath item);

   @Override
   public RegularFile resolveLocal(final MountPath item) {
      return resolve(item);
   }

   @Override
   public RegularFile resolveRemote(final MountPath item) {
      return resolve(item);
   }

}
