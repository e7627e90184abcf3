package de.lanteno.g.cache;

import de.lanteno.content.cache.ReadAheadPolicy;
import de.lanteno.content.ChannelSource;

/**
 * Allows to reset a mutable instance while it is being processed. Resetting causes any I/O in progress and the current cache to be discarded.
 */
public interface MutableReadAheadable extends ReadAheadable, ChannelSource {

    MutableReadAheadable setPolicy(ReadAheadPolicy policy);

    MutableReadAheadable resetInPlace();

    /**
     * reset() and withPolicy() both map onto the in-place variants, so implementations only supply
     * those.
     */
    @Override
    default ReadAheadable reset() {
        return resetInPlace();
    }

    @Override
    default ReadAheadable withPolicy(ReadAheadPolicy policy) {
        return setPolicy(policy);
    }
}
