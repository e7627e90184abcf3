/*
 * Pipeline element that hands selected decoded frames to the analyzer: video buffers go to
 * onVideoFrame and audio buffers to onAudioFrame. Every buffer is then passed downstream
 * unchanged. Once the analyzer's terminated flag is set, the next selected buffer is released and
 * replaced with end-of-stream for its track.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.util.ArrayList;
import java.util.List;

class FrameDispatchFilter extends AbstractAVElement
{
    final Analyzer analyzer;
    private int frameCount;

    FrameDispatchFilter(Analyzer analyzer)
    {
        this.analyzer = analyzer;
        // Track selection follows the options. For example, with only VIDEO_FRAME_MD5, just video
        // tracks are selected; with no matching option, Predicates.or over an empty list matches
        // nothing.
        List<Predicate<MediaTrack>> streams = new ArrayList<>();

        if(analyzer.options.contains(AnalysisType.AUDIO_FRAME_METADATA) ||
                analyzer.options.contains(AnalysisType.AUDIO_FRAME_MD5))
        {
            streams.add(TrackPredicates.isAudio());
        }

        if(analyzer.options.contains(AnalysisType.VIDEO_FRAME_METADATA) ||
                analyzer.options.contains(AnalysisType.VIDEO_FRAME_MD5))
        {
            streams.add(TrackPredicates.isVideo());
        }

        predicate().set(Predicates.or(streams));
    }

    @Override
    protected void onStart()
    {
        StreamGraph ta = getElementStreams();
        selectedElements().forEach(ta::applyInPlace);
    }

    @Override
    protected MediaBuffer produceBuffer()
    {
        MediaBuffer buffer = findUpstream().nextBuffer();

        // End-of-stream buffers and buffers from unselected tracks pass through untouched.
        if (!FlowControl.isEos(buffer) && predicate().get().apply(buffer.get(MediaTrack.class)))
        {
            MediaTrack stream = buffer.get(MediaTrack.class);

            // The check comes before dispatch, so a frame arriving after termination is never
            // analyzed.
            if(analyzer.terminated)
            {
                analyzer.logger.debug("Terminating due to termination request");
                buffer.release();
                return FlowControl.createEos(stream);
            }

            if(stream instanceof VideoTrack)
            {
                analyzer.onVideoFrame(buffer);
                frameCount++;
            }
            else if(stream instanceof AudioTrack)
            {
                analyzer.onAudioFrame(buffer);
            }
        }

        return buffer;
    }
}
