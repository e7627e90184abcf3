/*
 * Filters a buffer stream with a predicate. Each call keeps pulling from upstream and releases
 * every rejected buffer, until one matches or an end-of-stream buffer arrives, which passes
 * through unchecked.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.flow.FlowControl;

class PredicateElement extends AbstractAVElement {
    final Predicate predicate;
    final FrameExtractor extractor;

    PredicateElement(FrameExtractor frameExtractor, Predicate predicate) {
        super();
        extractor = frameExtractor;
        this.predicate = predicate;
    }

    @Override
    protected MediaBuffer produceBuffer() {
        // If the predicate never matches, a single call consumes the rest of the stream and
        // returns its end-of-stream buffer.
        while (true) {
            MediaBuffer nextBuffer = this.findUpstream().nextBuffer();

            FlowControl flow = nextBuffer.get(FlowControl.class);
            if (flow == FlowControl.EOS) {
                return nextBuffer;
            }

            if (this.predicate.apply(nextBuffer)) {
                extractor.logger.debug("Returning buffer {} because predicate {} matches", nextBuffer, predicate);
                return nextBuffer;
            } else {
                extractor.logger.debug("Releasing buffer {} because predicate {} does not match", nextBuffer, predicate);
                nextBuffer.release();
            }
        }
    }

    @Override
    public String toString() {
        return "FrameExtractor predicate element";
    }
}
