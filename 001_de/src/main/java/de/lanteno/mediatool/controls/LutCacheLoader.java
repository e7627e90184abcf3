/*
 * Loads a player Lut for a LutItem by passing the item's source to LutFactory, for use as a Guava
 * cache loader.
 */
package de.lanteno.mediatool.controls;

import com.google.common.cache.CacheLoader;

import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.player.LutFactory;
import de.lanteno.media.player.Lut;

import javax.annotation.Nonnull;

class LutCacheLoader extends CacheLoader<LutItem, Lut> {

    @Override
    public Lut load(@Nonnull LutItem lutItem) {
        return LutFactory.create(lutItem.getSource());
    }
}
