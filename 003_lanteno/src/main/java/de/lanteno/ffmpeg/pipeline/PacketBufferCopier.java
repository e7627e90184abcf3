/*
 * Filter that copies each byte buffer of an incoming media buffer into memory from av_malloc and
 * rebuilds the buffer around those copies. The output keeps the propagated fields, PTS, duration
 * and any Frame, TimeBase2 or Source metadata from the input. Its track is the one recorded by
 * configure. The copies are freed only when the output's release callback runs.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;

import java.nio.ByteBuffer;

public class PacketBufferCopier extends BaseFilter
{
    private Track stream;

    @Override
    public FrameFilter.Decision configure(Track inStream)
    {
        // process2 stamps this track on every output, so configure must run before the first
        // buffer is processed.
        this.stream = inStream;
        return FrameFilter.Decision.of(FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process2(MediaBuffer input)
    {
        // Only Frame, TimeBase2 and Source are copied explicitly, and only when present.
        MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(input);
        builder.setPts(input.getPts());
        builder.setDuration(input.getDuration());
        builder.setMetadata(Track.class, this.stream);

        // copy metadata we might need
        final Frame frame = input.findMetadata(Frame.class);
        if (frame != null)
        {
            builder.setMetadata(Frame.class, frame);
        }

        final TimeBase2 timeBase = input.findMetadata(TimeBase2.class);
        if (timeBase != null)
        {
            builder.setMetadata(TimeBase2.class, timeBase);
        }

        final Source source = input.findMetadata(Source.class);
        if (source != null)
        {
            builder.setMetadata(Source.class, source);
        }

        final ByteBuffer[] buffers = input.getBuffers();
        final ByteBuffer[] result = new ByteBuffer[buffers.length];

        // copy buffers
        for (int i = 0; i < buffers.length; i++)
        {
            ByteBuffer b = buffers[i];
            // Allocates limit bytes per buffer. put copies from b's position to its limit and
            // moves that position, so the input buffer is consumed. flip then limits the copy to
            // the bytes written, for example 100 when the position was 0 and the limit 100.
            ByteBuffer nativeBuffer = AVUtilLib.av_malloc(b.limit()).asByteBuffer(b.limit());
            nativeBuffer.put(b);
            nativeBuffer.flip();

            result[i] = nativeBuffer;
        }

        builder.setBuffers(result);

        // release resources at the end
        builder.setFlags(() ->
        {
            for (ByteBuffer b : result)
            {
                AVUtilLib.av_free(Pointer.fromByteBuffer(b));
            }
        });

        return builder.create();
    }
}
