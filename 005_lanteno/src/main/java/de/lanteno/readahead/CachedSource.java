package de.lanteno.readahead;

import de.lanteno.io.DataSource;

/**
 * Data source whose reads go through a buffer cache and a read size policy.
 */
public interface CachedSource extends DataSource {

    BufferCache getCache();

    ReadSizePolicy getPolicy();

    CachedSource withPolicy(ReadSizePolicy policy);

    CachedSource toStream();

}
