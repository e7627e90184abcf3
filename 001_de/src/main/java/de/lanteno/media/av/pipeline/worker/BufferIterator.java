/*
 * Iterates over the data buffers that reach a PipelineBuffers sink, pulling from the sink's
 * upstream node on demand. Control buffers are released and skipped. EOS buffers are recorded per
 * stream, and iteration ends once every output stream of the sink has sent EOS. Between hasNext
 * and next, one pulled buffer is held in pending.
 */
package de.lanteno.media.av.pipeline.worker;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

class BufferIterator implements Iterator {

    private Set<Stream2> eosSources;

    private boolean endOfMedia;

    private MediaBuffer pending;

    final PipelineBuffers owner;

    BufferIterator(PipelineBuffers owner) {
        this.owner = owner;
        eosSources = new HashSet<>();
    }

    @Override
    public boolean hasNext() {
        if (endOfMedia) {
            return false;
        }

        if (pending != null) {
            return true;
        }

        // Pulls until a DATA buffer arrives, which is kept in pending, or until all streams have
        // ended. CANCEL and SKIP buffers are released like any other non-data buffer, and pulling
        // goes on.
        do {
            pending = owner.findUpstream().getBuffer();
            owner.log.trace("Next buffer is {}", pending);

            final FlowControl flow = pending.getMetadata(FlowControl.class);
            if (flow == FlowControl.DATA) {
                return true;
            }

            if (flow == FlowControl.EOS) {
                final Stream2 stream = pending.getMetadata(Stream2.class);
                eosSources.add(stream);
                boolean wasEndOfMedia = endOfMedia;
                // A repeated EOS for the same stream counts once, because eosSources is a set.
                endOfMedia = allEosReceived();

                owner.log.trace("Got EOS for {}, pipeline eom now {}",
                                stream,
                                endOfMedia);

                if (endOfMedia != wasEndOfMedia) {
                    owner.log.debug("EOS changed to {} by {}", endOfMedia, pending);
                }
            }

            pending.release();
            pending = null;
        } while (!endOfMedia);

        return false;
    }

    /**
     * With no output streams this returns true, so the first EOS ends iteration.
     */
    private boolean allEosReceived() {
        for (Stream2 stream : owner.getOutputStreams()) {
            if (!eosSources.contains(stream)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hands pending to the caller and clears it, so the next hasNext pulls a fresh buffer and the
     * iterator no longer releases this one.
     */
    public MediaBuffer nextBuffer() {
        if (hasNext()) {
            MediaBuffer buffer = pending;
            pending = null;
            return buffer;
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
