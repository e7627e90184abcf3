/*
 * Builds native AVFrame structures from MediaBuffer contents and turns frame planes back into
 * ByteBuffers. toAVFrame allocates a frame and dispatches on the media type to fillVideoFrame or
 * fillAudioFrame. These copy timing and format metadata from the buffer's FrameParams or track,
 * then set the frame's data slots with Pointer.fromByteBuffer over the buffer's ByteBuffers.
 * toByteBuffers goes the other way, preferring extended_data when the frame has it and falling
 * back to the fixed data array.
 */
package de.lanteno.ffmpeg;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPictureType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts between {@link MediaBuffer} and {@link AVFrame}.
 */
public class FrameConverter {

    /**
     * A null buffer yields null without allocating. Any media type other than audio or video
     * throws IllegalArgumentException, and that happens only after the frame has been allocated.
     */
    public static AVFrame toAVFrame(final MediaBuffer buffer) {
        if (buffer == null) {
            return null;
        }

        final AVFrame frame = AVFrame.alloc();
        if (MediaType.AUDIO == buffer.getMediaType()) {
            return fillAudioFrame(buffer, frame);
        } else if (MediaType.VIDEO == buffer.getMediaType()) {
            return fillVideoFrame(buffer, frame);
        }
        throw new IllegalArgumentException("Unsupported media type " + buffer.getMediaType()); //$NON-NLS-1$
    }

    private static AVFrame fillVideoFrame(final MediaBuffer buffer, final AVFrame frame) {
        // Expects both FrameParams and a VideoTrack attached to the buffer; the cast fails with
        // ClassCastException if the attached MediaTrack is another kind.
        final FrameParams frameParams = buffer.get(FrameParams.class);
        final VideoTrack track = (VideoTrack) buffer.get(MediaTrack.class);

        frame.quality(1);

        // An invalid timestamp is written as AV_NOPTS_VALUE, so the frame is marked as having no
        // pts rather than carrying an arbitrary value; the audio path does the same.
        if (buffer.getPts().isValid()) {
            frame.pts(buffer.getPts().value);
        } else {
            frame.pts(AVUtilLib.AV_NOPTS_VALUE);
        }
        frame.width(frameParams.getWidth());
        frame.height(frameParams.getHeight());
        frame.format(AVPixelFormat.fromPixelFormat(frameParams.getPixelFormat()).value());
        frame.sample_aspect_ratio(AVRational.fromRational(frameParams.getPixelAspectRatio()));

        // Any scan type other than PROGRESSIVE counts as interlaced; top_field_first is 1 only for
        // INTERLACED_TOP_FIELD_FIRST and 0 in every other case.
        final boolean interlaced = track.getScanType() != ScanType.PROGRESSIVE;
        frame.interlaced_frame(interlaced ? 1 : 0);
        frame.top_field_first(interlaced && track.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST ? 1 : 0);

        // Without a picture type the frame keeps whatever pict_type alloc gave it.
        if (frameParams.getPictureType() != null) {
            frame.pict_type(AVPictureType.fromVideoFrameType(frameParams.getPictureType()));
        }

        // YUV formats get one plane per component and anything else gets a single packed plane: a
        // three-component YUV format fills slots 0 to 2, while other formats fill only slot 0.
        final int planeCount = frameParams.getPixelFormat().isYuv() ? frameParams.getPixelFormat().getComponents() : 1;
        final int[] linesizes = new int[AVFrame.AV_NUM_DATA_POINTERS];
        final Pointer<Byte>[] data = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];
        for (int c = 0; c < planeCount; c++) {
            final int planeSize = frameParams.getLineSize(c);
            // A plane with line size 0 is skipped, leaving its data pointer null and its linesize
            // 0.
            if (planeSize != 0) {
                linesizes[c] = planeSize;
                data[c] = Pointer.fromByteBuffer(buffer.getBuffer(c));
            }
        }
        frame.linesize(linesizes);
        frame.data(data);
        return frame;
    }

    private static AVFrame fillAudioFrame(final MediaBuffer buffer, final AVFrame frame) {
        // The attached MediaTrack must be an AudioTrack, or the cast throws ClassCastException.
        final AudioTrack track = (AudioTrack) buffer.get(MediaTrack.class);
        if (buffer.getPts().isValid()) {
            frame.pts(buffer.getPts().value);
        } else {
            frame.pts(AVUtilLib.AV_NOPTS_VALUE);
        }
        frame.sample_rate(track.getChannels());
        frame.channel_layout(track.getSampleFormat().getMask());
        frame.channels(track.getSampleFormat().getChannelCount());
        frame.format(AVSampleFormat.fromSampleFormat(track.getSampleFormat()).value());
        // Only the first buffer's limit becomes linesize[0], whatever the other buffers hold.
        int bufferSize = buffer.getBuffer(0).limit();
        final int[] linesizes = new int[AVFrame.AV_NUM_DATA_POINTERS];
        linesizes[0] = bufferSize;
        frame.linesize(linesizes);

        // derive the sample count from the buffer size when the track does not provide one
        int sampleCount = track.getSampleRate();
        // Worked case: a 4096-byte interleaved buffer with 2 channels and 16 bits per sample gives
        // 4096 / 2 = 2048 bytes per channel, then 2048 / 2 = 1024 samples. Planar layouts skip the
        // channel division. Bits per sample below 8 would make the divisor 0.
        if (sampleCount <= 1) {
            if (!track.getChannelLayout().isPlanar()) {
                bufferSize /= track.getSampleFormat().getChannelCount();
            }
            sampleCount = bufferSize / (track.getChannelLayout().getBitsPerSample() / Byte.SIZE);
        }
        frame.nb_samples(sampleCount);

        final ByteBuffer[] buffers = buffer.getBuffers();
        final Pointer<Byte>[] data = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];
        // extended_data gets one slot per buffer, while the fixed data array receives only the
        // first eight; both are set from the same ByteBuffer in a single pass.
        final PPointer<Byte> extendedData = PPointer.allocate(buffers.length, Byte.class);
        int index = 0;
        for (PPointer<Byte> p : extendedData.asIterable(buffers.length)) {
            if (index < 8) {
                data[index] = Pointer.fromByteBuffer(buffers[index]);
            }
            p.setPointer(Pointer.fromByteBuffer(buffers[index]));
            index++;
        }
        frame.data(data);
        frame.extended_data(extendedData);

        return frame;
    }

    /**
     * @param frame        the ffmpeg frame.
     * @param channelCount number of channels stored.
     * @param bufferSize   the size of a single buffer.
     * @return a list of ByteBuffers.
     */
    public static List<ByteBuffer> toByteBuffers(final AVFrame frame, final int channelCount, final long bufferSize) {
        // channelCount must not exceed the populated slots: the data path indexes data[channel]
        // directly, and the extended_data path iterates exactly channelCount entries. Each
        // returned ByteBuffer covers bufferSize bytes of its plane.
        final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        final PPointer<Byte> extendedData = frame.extended_data();
        if (extendedData == null) {
            final Pointer<Byte>[] data = frame.data();
            for (int channel = 0; channel < channelCount; channel++) {
                buffers.add(data[channel].asByteBuffer(bufferSize));
            }
        } else {
            for (final PPointer<Byte> channelData : extendedData.asIterable(channelCount)) {
                buffers.add(channelData.getPointer().asByteBuffer(bufferSize));
            }
        }
        return buffers;
    }
}
