/*
 * Copies each buffer's bytes into native memory from av_malloc and builds an independent
 * MediaBuffer. The new buffer is tagged with the track recorded by the latest attachStream call
 * and carries the source's PTS, duration, frame parameters, timing info and sample. attachStream
 * always answers APPLY.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;

import java.nio.ByteBuffer;

public class FrameCopier extends BaseFilter {

    private MediaTrack stream;

    @Override
    public FilterResult attachStream(MediaTrack stream) {
        this.stream = stream;
        return FilterResult.of(FilterAction.APPLY);
    }

    @Override
    public MediaBuffer copyFrame(MediaBuffer buffer) {
        MediaBufferBuilder pdb = MediaBufferBuilder.propagating(buffer);
        pdb.setPts(buffer.getPts());
        pdb.setDuration(buffer.getDuration());
        pdb.setMetadata(MediaTrack.class, stream);

        FrameParams frameParams = buffer.getIfPresent(FrameParams.class);
        if (frameParams != null) {
            pdb.setMetadata(FrameParams.class, frameParams);
        }
        TimingInfo timingInfo = buffer.getIfPresent(TimingInfo.class);
        if (timingInfo != null) {
            pdb.setMetadata(TimingInfo.class, timingInfo);
        }
        Sample sample = buffer.getIfPresent(Sample.class);
        if (sample != null) {
            pdb.setMetadata(Sample.class, sample);
        }

        ByteBuffer[] buffers = buffer.getBuffers();
        ByteBuffer[] newBuffers = new ByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            ByteBuffer n = buffers[i];
            {
                // The copy is sized by the source limit, but put copies only from the source
                // position to its limit and advances the source position, so the source is left
                // consumed. flip makes the copy readable from zero up to the bytes written.
                ByteBuffer e = AVUtilLib.av_malloc(n.limit()).asByteBuffer(n.limit());
                e.put(n);
                e.flip();
                newBuffers[i] = e;
            }
        }

        pdb.setBuffers(newBuffers);

        // Disposing the copy frees each native block it allocated; the source buffer's own
        // disposal is separate.
        pdb.setDisposable(() -> {
            for (ByteBuffer nb : newBuffers) {
                AVUtilLib.av_free(Pointer.fromByteBuffer(nb));
            }
        });

        return pdb.build();
    }
}
