/*
 * Copies each data buffer of a media buffer into native memory from av_malloc and wraps the copies
 * in a new media buffer that keeps the input's timing. configure stores the stream, which process
 * then attaches to every output, so configure has to run first. Frame parameters, chunk index and
 * sample metadata are carried over only when the input has them. The callback given to setFlags
 * frees the copies with av_free.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;

import java.nio.ByteBuffer;

public class BufferCopyFilter
        extends BaseFilter {

    private Stream2 stream;

    @Override
    public StageResult configure(Stream2 stream2) {
        this.stream = stream2;
        return StageResult.of(FrameFilter.Action.APPLY);
    }
    @Override
    public MediaBuffer process(MediaBuffer mb) {
        MediaBufferBuilder builder = MediaBufferBuilder.from(mb);
        builder.setPts(mb.getPts());
        builder.setDuration(mb.getDuration());

        builder.setMetadata(Stream2.class, stream);

        FrameParameters info = mb.findMetadata(FrameParameters.class);
        if (info != null)
            builder.setMetadata(FrameParameters.class, info);

        ChunkIndex chunkIndex = mb.findMetadata(ChunkIndex.class);
        if (chunkIndex != null)
            builder.setMetadata(ChunkIndex.class, chunkIndex);

        Sample sample = mb.findMetadata(Sample.class);
        if (sample != null)
            builder.setMetadata(Sample.class, sample);

        ByteBuffer[] byteBuffers = mb.getBuffers();
        ByteBuffer[] copies = new ByteBuffer[byteBuffers.length];
        for (int i = 0; i < byteBuffers.length; i++) {
            ByteBuffer bb = byteBuffers[i];
            // The copy is exactly limit() bytes. put copies the source's remaining bytes and moves
            // the source position to its limit, and flip then sets the copy's limit to the number
            // of bytes written.
            ByteBuffer dup = AVUtilLib.av_malloc(bb.limit()).asByteBuffer(bb.limit());
            dup.put(bb);
            dup.flip();
            copies[i] = dup;
        }
        builder.setBuffers(copies);
        // The lambda captures the copies array, so freeing covers exactly the buffers handed to
        // setBuffers.
        builder.setFlags(() -> {
            for (ByteBuffer c : copies)
                AVUtilLib.av_free(Pointer.fromByteBuffer(c));
        });

        return builder.create();
    }

}
