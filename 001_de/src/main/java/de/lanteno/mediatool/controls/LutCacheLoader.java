package de.lanteno.mediatool.controls;

import com.google.common.cache.CacheLoader;

import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.player.LutFactory;
import de.lanteno.media.player.PlayerLut;

import javax.annotation.Nonnull;

/**
 * Parses a LUT source for lutCache. Its exceptions reach callers through lutCache.get.
 */
class LutCacheLoader extends CacheLoader<LutItem, PlayerLut> {

    @Override
    public PlayerLut load(@Nonnull LutItem lutItem) {
        return LutFactory.create(lutItem.getSource());
    }
}
