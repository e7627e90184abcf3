/*
 * Collects the per-channel buffers of one output frame with a given pts, one slot per output
 * channel. It is ready when every slot is filled, and takeBuffer wraps the slots as planes of one
 * audio MediaBuffer tagged with the output track. The input buffers whose planes it holds are kept
 * in pendingBuffers, and disposing the output releases them, so the shared planes stay valid while
 * the output is in use.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

class FrameAssembler implements BufferSource {

    protected final AudioTrack stream;

    /**
     * Indexed by output channel; a slot stays null until a matching input buffer is fed.
     */
    final ByteBuffer[] channelBuffers;

    /**
     * Pts that every input buffer of this frame shares; it is also the output pts.
     */
    final Timestamp2 startTime;

    private final Timestamp2 duration;

    /**
     * Retained inputs whose planes channelBuffers points into.
     */
    public final List< MediaBuffer > pendingBuffers = new LinkedList<>();

    private final TimingInfo metadata;

    private final Sample streamInfo;

    FrameAssembler(final AudioTrack stream,
            final Timestamp2 startTime,
            final int channelCount,
            final Timestamp2 duration,
            final TimingInfo timingInfo,
            final Sample streamInfo ) {
        this.stream = stream;
        this.startTime = startTime;
        this.duration = duration;
        this.metadata = timingInfo;
        this.streamInfo = streamInfo;
        this.channelBuffers = new ByteBuffer[channelCount];
    }

    @Override
    public boolean hasReadyBuffer() {
        // With zero channels the loop never runs, and the frame counts as ready.
        boolean ret = true;
        for ( final ByteBuffer byteBuffer : this.channelBuffers ) {
            ret = byteBuffer != null;
            if ( !ret ) {
                break;
            }
        }
        return ret;
    }

    @Override
    public MediaBuffer takeBuffer() {
        final MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder()
        .setBuffers( this.channelBuffers );
        mediaBufferBuilder.setPts( this.startTime );
        mediaBufferBuilder.setDuration( this.duration );
        mediaBufferBuilder.setMediaType( MediaType.AUDIO );
        mediaBufferBuilder.setMetadata( MediaTrack.class, this.stream );
        // Timing and sample metadata are attached only when the first input buffer of this pts
        // carried them.
        if ( this.metadata != null ) {
            mediaBufferBuilder.setMetadata( TimingInfo.class, this.metadata );
        }
        if ( this.streamInfo != null ) {
            mediaBufferBuilder.setMetadata( de.lanteno.media.av.info.Sample.class,
                    this.streamInfo );
        }
        // Releasing the inputs on disposal, not at build time, keeps the referenced planes alive
        // as long as the output buffer is.
        mediaBufferBuilder.setDisposable( () -> {
            for ( final MediaBuffer pendingBuffer : FrameAssembler.this.pendingBuffers ) {
                pendingBuffer.release();
            }
        } );
        final MediaBuffer build = mediaBufferBuilder.build();
        return build;
    }

}
