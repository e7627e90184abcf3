/*
 * Filter element that exposes its upstream output as an Iterable of data buffers. Each iterator()
 * call makes a new BufferIterator with its own EOS tracking, but all of them read from the same
 * upstream element.
 */
package de.lanteno.media.av.pipeline.sink;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.pipeline.AbstractFilterElement;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferSequence extends AbstractFilterElement implements Iterable<MediaBuffer> {

    /**
     * Package-visible so that BufferIterator can log through the sequence's logger.
     */
    Logger logger4 = LoggerFactory.getLogger(getClass());

    @Override
    public Iterator<MediaBuffer> iterator() {
        return new BufferIterator(this);
    }
}
