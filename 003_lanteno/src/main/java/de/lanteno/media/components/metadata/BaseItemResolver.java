package de.lanteno.media.components.metadata;

import de.lanteno.content.Entry;
import de.lanteno.media.components.index.ItemLocation;

/**
 * Maps an item location to an entry. Local and remote lookups are separate, and the parent lookup
 * is optional.
 */
public abstract class BaseItemResolver {

   public abstract Entry resolveLocal(ItemLocation item);

   public abstract Entry resolveRemote(ItemLocation item);

   /**
    * Returns null unless a subclass overrides it.
    */
   public Entry resolveParent(final ItemLocation item) {
      return null;
   }

}
