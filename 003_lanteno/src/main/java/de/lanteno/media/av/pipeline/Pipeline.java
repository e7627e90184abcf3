/*
 * Declares a disposable media pipeline that reports its output configuration, accepts a pending
 * seek, and lets tracks be added, removed and queried as active. Its static methods build a
 * pipeline for an input source, recursing through linked items so that each group becomes one
 * combined pipeline.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.base.Disposable;
import de.lanteno.content.InputSource2;
import de.lanteno.media.av.links.LinkedItem;
import de.lanteno.media.av.pipeline.merge.MultiplexPipeline;
import de.lanteno.media.av.pipeline.merge.SwitchingPipeline;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;

import java.util.ArrayList;
import java.util.List;

public interface Pipeline extends Disposable, ElementType2 {

    MediaFile getOutputConfig();

    void setPendingSeek(RationalTime pts);

    default void seekRange(RationalTime start, RationalTime end, RationalTime step) {
        // Pipelines that do not override this reject range seeks.
        throw new UnsupportedOperationException("Not implemented");
    }

    void addStream(Track stream);

    void removeStream(Track stream);

    boolean isStreamActive(Track stream);

    static Pipeline createPipeline(PipelineFactory factory, InputSource2 inputSource) {
        // Linked items take the recursive build below, and all other sources go straight to the
        // factory.
        if (inputSource instanceof LinkedItem) {
            return Pipeline.createPipeline(factory, (LinkedItem) inputSource);
        }
        return factory.create(inputSource);
    }

    static Pipeline createPipeline(PipelineFactory factory, LinkedItem source) {
        List<Pipeline> subPipelines = new ArrayList<>();
        for (LinkedItem item : source) {
            LinkedItem groupItem = item.getNestedLink();
            if (groupItem != null) {
                // nested group met, set up new pipeline for it
                subPipelines.add(createPipeline(factory, groupItem));
            } else {
                // A leaf item is itself the source: it reads through the entry it wraps.
                subPipelines.add(factory.create(item));
            }
        }
        // CONCAT joins the sub-pipelines with a SwitchingPipeline, and COMBINE joins them with a
        // MultiplexPipeline. Other link types throw, and a null link type throws
        // NullPointerException from the switch.
        switch (source.getLinkType()) {
            case CONCAT:
                return SwitchingPipeline.combine(subPipelines);
            case COMBINE:
                return MultiplexPipeline.combine(subPipelines);
        }
        throw new IllegalArgumentException("Unsupported link type: " + source.getLinkType());
    }
}
