/*
 * Input source backed by a buffer cache and a read-size policy, and convertible to a stream.
 */
package de.lanteno.readahead;

import de.lanteno.content.InputSource2;

public interface CachedSource extends InputSource2 {

    BufferCache getCache();

    ReadSizePolicy getPolicy();

    CachedSource withPolicy(ReadSizePolicy policy);

    CachedSource toStream();

}
