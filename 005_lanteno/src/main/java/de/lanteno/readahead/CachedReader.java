/*
 * Cached channel source whose generic withPolicy and toStream delegate to its own setPolicy and
 * toReader.
 */
package de.lanteno.readahead;

import de.lanteno.content.ChannelSource;

public interface CachedReader extends CachedSource, ChannelSource {

    CachedReader setPolicy(ReadSizePolicy policy);
    CachedReader toReader();

    @Override
    default CachedSource toStream() {
        return toReader();
    }

    @Override
    default CachedSource withPolicy(ReadSizePolicy policy) {
        return setPolicy(policy);
    }
}
