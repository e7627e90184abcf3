/*
 * Assembles one output track from channels of one or more input tracks. feed routes each retained
 * input buffer either to the end-of-stream tracker or to the FrameAssembler for its pts, placing
 * the configured channel planes into that frame's slots. takeNext emits frames oldest first and
 * emits EOS only once no frames remain and every source track has ended; after that eosReached
 * stays set.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.collect.Lists;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class MappedTrack {

    final List<AudioTrack> streams;

    final ChannelConfig mapping;

    final AudioTrack outputStream;

    /**
     * Set once the EOS buffer has been taken; AudioMapper then stops polling this track.
     */
    final AtomicBoolean eosReached = new AtomicBoolean(false);

    public MappedTrack(final ChannelConfig mapping,
            final AudioTrack outputStream,
            final List<AudioTrack> streams) {
        this.mapping = mapping;
        this.outputStream = outputStream;
        this.streams = streams;
        // Given a copy, so striking ended sources off does not change streams.
        this.eosSource = new EndOfStreamSource(outputStream,
                Lists.newArrayList(streams));
    }

    /**
     * Frames ordered by the first buffer seen for each pts; only the head is ever emitted.
     */
    List<FrameAssembler> pendingFrames = new LinkedList<>();
    private final EndOfStreamSource eosSource;

    public void feed(final MediaBuffer in) {

        // Retained so the buffer outlives the caller's release; the frame's disposer releases it
        // once the output frame is disposed.
        final MediaBuffer retain = in.retain();
        final BufferSource frame = pickSource(retain);
        // An EOS buffer only strikes its source off the remaining list; nothing goes into a frame.
        if (frame instanceof EndOfStreamSource) {
            final EndOfStreamSource eosStreams = (EndOfStreamSource) frame;
            final AudioTrack track = (AudioTrack) retain.get(MediaTrack.class);
            eosStreams.removeStream(track);
            return;
        }

        final FrameAssembler currentSource = (FrameAssembler) frame;
        currentSource.pendingBuffers.add(retain);
        final List<ChannelRef> channels = this.mapping.getChannels();
        // Slots are filled only where the channel comes from this buffer's track. With channels
        // [0.1, 2.0], a buffer from track 2 fills slot 1 with its plane 0 and leaves slot 0 for
        // track 0. The channel list needs at least as many entries as the layout has channels.
        for (int targetChannelId = 0; targetChannelId < this.mapping.getLayout()
                .getChannelCount(); targetChannelId++) {
            final ChannelRef channel = channels.get(targetChannelId);
            if (channel.getInTrack() == retain.get(MediaTrack.class)
                    .getIndex()) {
                final ByteBuffer buffer2 = retain
                        .getBuffer(channel.getInChannel());
                // A missing plane fails here with both indices rather than leaving a null slot,
                // which would keep the frame from ever becoming ready.
                if (buffer2 == null) {
                    throw new NullPointerException(String.format(
                            "configured channel %s for stream %s is null",
                            channel.getInChannel(), channel.getInTrack()));
                }
                currentSource.channelBuffers[targetChannelId] = buffer2;
            }
        }
    }

    /**
     * Frames are matched by pts equality, so buffers from different tracks join one frame only
     * when their pts are equal. The first buffer of a new pts supplies the frame's duration and
     * its optional timing and sample metadata.
     */
    private BufferSource pickSource(final MediaBuffer in) {

        if (in.get(FlowControl.class) == FlowControl.EOS) {
            return this.eosSource;
        }
        FrameAssembler currentSource;
        final Timestamp2 pts = in.getPts();
        for (final FrameAssembler next : this.pendingFrames) {
            if (next.startTime.equals(pts)) {
                return next;
            }
        }
        currentSource = new FrameAssembler(this.outputStream, pts,
                this.mapping.getLayout().getChannelCount(), in.getDuration(),
                in.getIfPresent( TimingInfo.class ),
                in.getIfPresent( de.lanteno.media.av.info.Sample.class ) );
        this.pendingFrames.add(currentSource);
        return currentSource;
    }

    /**
     * True when any configured channel comes from a track with this index.
     */
    public boolean acceptsStream(final MediaTrack mediaTrack) {
        final List<ChannelRef> channels = this.mapping.getChannels();
        for (final ChannelRef channel : channels) {
            if (channel.getInTrack() == mediaTrack.getIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the head frame is checked, so a later complete frame waits behind an earlier incomplete
     * one and output keeps first-arrival order.
     */
    public boolean hasReadyData() {
        final boolean readyEos = this.eosSource.hasReadyBuffer();
        final boolean readyNext = !this.pendingFrames.isEmpty()
                && this.pendingFrames.get(0).hasReadyBuffer();
        return readyEos || readyNext;
    }

    /**
     * Callers check hasReadyData first. EOS is returned only when no frames remain; otherwise the
     * head frame is removed and built.
     */
    public MediaBuffer takeNext() {
        if (this.pendingFrames.isEmpty() && this.eosSource.hasReadyBuffer()) {
            this.eosReached.set(true);
            return this.eosSource.takeBuffer();
        }
        final FrameAssembler sink = this.pendingFrames.remove(0);
        return sink.takeBuffer();
    }

    @Override
    public String toString() {
        return String.format("[Track: %s]", this.mapping);
    }

    public boolean isEosReached() {
        return this.eosReached.get();
    }

}
