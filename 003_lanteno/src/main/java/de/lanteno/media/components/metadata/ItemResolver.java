package de.lanteno.media.components.metadata;

import de.lanteno.content.Entry;
import de.lanteno.media.components.index.ItemLocation;

/**
 * Local and remote lookups resolve identically through resolve.
 */
public abstract class ItemResolver extends BaseItemResolver {

   abstract Entry resolve(ItemLocation item);

   @Override
   public Entry resolveLocal(final ItemLocation item) {
      return resolve(item);
   }

   @Override
   public Entry resolveRemote(final ItemLocation item) {
      return resolve(item);
   }

}
