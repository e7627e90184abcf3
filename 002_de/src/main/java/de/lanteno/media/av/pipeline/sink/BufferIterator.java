/*
 * Pulls buffers from the owner's upstream element and yields only data buffers, releasing each
 * other buffer it reads. hasNext does the reading and parks a data buffer in pending, and
 * nextBuffer hands that buffer over, so repeated hasNext calls read at most one buffer ahead.
 * Iteration ends once an EOS buffer has been seen for every output stream of the owner.
 */
package de.lanteno.media.av.pipeline.sink;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

class BufferIterator implements Iterator {

    /**
     * Supplies the upstream element to read from, the output streams that must all reach EOS, and
     * the logger.
     */
    final BufferSequence owner;

    /**
     * Streams that have delivered EOS so far; as a set, a repeated EOS for the same stream counts
     * once.
     */
    private Set<MediaTrack> eosStreams;

    /**
     * Holds the last read buffer.
     */
    private MediaBuffer pending;
    /**
     * Sticky: once true, hasNext returns false at once and never reads upstream again.
     */
    private boolean endOfStream;

    BufferIterator(BufferSequence bufferSequence) {
        this.owner = bufferSequence;
        this.eosStreams = new HashSet<>();
    }

    @Override
    public boolean hasNext() {
        if (endOfStream) return false;
        // A buffer read earlier and not yet taken by nextBuffer is kept, which makes hasNext safe
        // to call more than once.
        if (pending != null) return true;

        do {
            pending = owner.findUpstream().nextBuffer();
            owner.logger4.trace("Next buffer is {}", pending);
            FlowControl flowControl = pending.get(FlowControl.class);
            if (flowControl == FlowControl.DATA) {
                return true;
            } else if (flowControl == FlowControl.EOS) {
                MediaTrack stream = pending.get(MediaTrack.class);
                eosStreams.add(stream);
                // The old value is kept only so the debug line below fires on the one call where
                // end of stream flips to true.
                boolean wasEndOfStream = endOfStream;
                endOfStream = allEosReceived();
                owner.logger4.trace("Got EOS for {}, pipeline eom now {}", stream, endOfStream);
                if (endOfStream != wasEndOfStream) {
                    owner.logger4.debug("EOS changed to {} by {}", endOfStream, pending);
                }
            }
            // Anything that is not DATA, including EOS, CANCEL and SKIP, is owned here and
            // released before the next read; DATA buffers return above still held.
            pending.release();
            pending = null;
        } while (!endOfStream);

        return false;
    }

    /**
     * True when every output stream is in eosStreams; with no output streams it is already true,
     * so the first EOS ends iteration.
     */
    private boolean allEosReceived() {
        for (MediaTrack stream : owner.getOutputStreams()) {
            if (!eosStreams.contains(stream)) return false;
        }
        return true;
    }

    public MediaBuffer nextBuffer() {
        if (hasNext()) {
            // Ownership passes to the caller, and clearing pending makes the next hasNext read a
            // fresh buffer from upstream.
            MediaBuffer next = pending;
            pending = null;
            return next;
        } else {
            throw new NoSuchElementException("No more elements!");
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextBuffer();
    }
}
