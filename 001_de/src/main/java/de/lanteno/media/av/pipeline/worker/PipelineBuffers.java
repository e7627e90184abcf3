/*
 * A sink element that exposes what reaches it as an Iterable. Each iterator call returns a new
 * BufferIterator that pulls from this sink's upstream and logs through this logger.
 */
package de.lanteno.media.av.pipeline.worker;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AbstractSinkElement;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineBuffers extends AbstractSinkElement implements Iterable<MediaBuffer> {

    Logger log = LoggerFactory.getLogger(getClass());

    public PipelineBuffers() {
    }

    @Override
    public Iterator<MediaBuffer> iterator() {
        return new BufferIterator(this);
    }
}
