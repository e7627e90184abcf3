/*
 * Pipeline element that passes on only the frames a predicate accepts, pulling from the upstream
 * element and discarding the rest.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;

class FramePredicateElement extends AVElement {

    final Predicate predicate;
    final VideoFramePipeline extractor;

    FramePredicateElement(VideoFramePipeline extractor, Predicate predicate) {
        this.extractor = extractor;
        this.predicate = predicate;
    }

    /**
     * Loops until a buffer passes or the stream ends, releasing each rejected buffer before the
     * next pull. The EOS test comes first, so the predicate never sees the end marker. With
     * upstream A rejected and B accepted, one call releases A and returns B.
     */
    @Override protected MediaBuffer produce() {
        MediaBuffer ret;
        while (true) {
            ret = findUpstream().getBuffer();
            if (ret.getMetadata(FlowControl.class) == FlowControl.EOS) {
                break;
            } else if (predicate.apply(ret)) {
                extractor.log.debug("Returning buffer {} because predicate {} matches", ret, predicate);
                break;
            } else {
                extractor.log.debug("Releasing buffer {} because predicate {} does not match", ret, predicate);
                ret.release();
            }
        }
        return ret;
    }

    @Override public String toString() {
        return "FrameExtractor predicate element";
    }


}
