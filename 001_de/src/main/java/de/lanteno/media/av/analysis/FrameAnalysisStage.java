/*
 * Pipeline stage that passes every buffer through and hands decoded video and audio frames to the
 * analyzer's frame callbacks. The constructor derives its stream filter from the frame options.
 * When the analyzer has set terminationRequested, the next matching buffer is released and
 * replaced by end-of-stream for its stream.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;

import java.util.ArrayList;
import java.util.List;

class FrameAnalysisStage extends AVElement {

    final Analyzer analyzer;
    private int frameCount;

    FrameAnalysisStage(Analyzer analyzer) {
        super();
        this.analyzer = analyzer;
        // With neither audio nor video frame options the list is empty, and Guava's or over no
        // predicates is always false, so every buffer passes through unanalysed.
        List<Predicate<Stream2>> predicates = new ArrayList<>();
        if (analyzer.analysisOptions.contains(AnalysisOption.AUDIO_FRAME_METADATA) ||
                analyzer.analysisOptions.contains(AnalysisOption.AUDIO_FRAME_MD5)) {
            predicates.add(StreamPredicates.audioType());
        }
        if (analyzer.analysisOptions.contains(AnalysisOption.VIDEO_FRAME_METADATA) ||
                analyzer.analysisOptions.contains(AnalysisOption.VIDEO_FRAME_MD5)) {
            predicates.add(StreamPredicates.videoStreams());
        }
        getFilters().setValue(Predicates.or(predicates));
    }

    @Override
    protected void linkSelectors() {
        StreamGraph streamView = getStreamView();
        filteredStreams().forEach(streamView::passThrough);
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer buffer = findUpstream().getBuffer();
        // End-of-stream buffers and buffers of unselected streams are returned unchanged.
        if (!FlowControl.isEos(buffer) && getFilters().getValue().apply(buffer.getMetadata(Stream2.class))) {
            Stream2 stream = buffer.getMetadata(Stream2.class);
            if (analyzer.terminationRequested) {
                analyzer.logger.debug("Terminating due to termination request");
                // The buffer is released here because end-of-stream is returned in its place.
                buffer.release();
                return FlowControl.eos(stream);
            }
            if (stream instanceof VideoStream) {
                analyzer.onVideoFrame(buffer);
                frameCount++;
            } else if (stream instanceof AudioStream) {
                analyzer.onAudioFrame(buffer);
            }
        }
        return buffer;
    }

}
