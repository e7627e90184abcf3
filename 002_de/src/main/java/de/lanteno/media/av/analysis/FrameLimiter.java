/*
 * Counts data buffers coming from upstream and reports each one to Analyzer.onPacket. Once the
 * packet limit is reached or termination is requested, it ends the stream.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;

class FrameLimiter extends AbstractAVElement
{
    final Analyzer analyzer;
    private int packetCount;

    FrameLimiter(Analyzer analyzer)
    {
        this.analyzer = analyzer;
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

        if(FlowControl.isData(buffer))
        {
            // With maxPackets 3, buffers one to three reach onPacket, and the fourth is released
            // and replaced by end-of-stream. Zero disables the limit.
            if((analyzer.maxPackets > 0 && packetCount >= analyzer.maxPackets) || analyzer.terminated)
            {
                MediaTrack track = buffer.get(MediaTrack.class);
                buffer.release();
                return FlowControl.createEos(track);
            }
            else
            {
                analyzer.onPacket(buffer);
                packetCount++;
            }
        }

        return buffer;
    }
}
