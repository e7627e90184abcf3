/*
 * Pipeline stage that reports each demuxed data buffer to Analyzer.onPacket and ends a stream once
 * the packet limit is reached or termination has been requested.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;

class FrameLimitStage extends AVElement {

    final Analyzer analyzer;
    private int frameCount;

    FrameLimitStage(Analyzer analyzer) {
        super();
        this.analyzer = analyzer;
    }

    @Override
    protected void linkSelectors() {
        StreamGraph streamView = getStreamView();
        filteredStreams().forEach(streamView::passThrough);
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer buffer = findUpstream().getBuffer();
        if (FlowControl.hasData(buffer)) {
            // The count covers data buffers of all streams together: with maxFrames 100, the 101st
            // is released and replaced by end-of-stream for its stream; maxFrames 0 disables the
            // limit.
            if ((analyzer.maxFrames > 0 && frameCount >= analyzer.maxFrames) || analyzer.terminationRequested) {
                Stream2 stream = buffer.getMetadata(Stream2.class);
                buffer.release();
                return FlowControl.eos(stream);
            }
            analyzer.onPacket(buffer);
            frameCount++;
        }
        return buffer;
    }

}
