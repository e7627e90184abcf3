/*
 * Makes a pipeline usable in for-each loops: each iterator() call creates a fresh BufferIterator
 * that reads this pipeline's output stage and logger.
 */
package de.lanteno.media.av.pipeline.iterable;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.BasePipeline;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterablePipeline extends BasePipeline implements Iterable<MediaBuffer> {
    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Iterator<MediaBuffer> iterator() {
        return new BufferIterator(this);
    }
}
