/*
 * Turns progressive video into interlaced video by merging each pair of consecutive frames into
 * one. configure checks the stream and builds an output stream carrying the chosen field order at
 * half the frame rate; that stream also marks the filter as active. process holds the first frame
 * of a pair. On the second frame it builds a new frame whose even and odd rows come from the two
 * frames according to the field order, and each written row is smoothed with its vertical
 * neighbours. Output planes come from the allocator attribute and go back to it when the output
 * frame is released.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldInterleaveFilter extends BaseFilter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Attribute2<InterleaveMode> mode;
    private final Attribute2<Allocator> allocator = AttributeFactory.create("allocator", Allocator.instance, false, Allocator.class, this);

    /**
     * The two frames of the pair being gathered; each is retained while held and released by
     * process once the pair is used or dropped.
     */
    private MediaBuffer firstField;
    private MediaBuffer secondField;
    /**
     * Output stream built by configure; while it is null, process returns frames unchanged.
     */
    private VideoStream interleaver;

    public FieldInterleaveFilter() {
        this.mode = AttributeFactory.create("mode", InterleaveMode.INTERLEAVE_TOP_FIELD_FIRST, false, InterleaveMode.class, this);
    }

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    public Attribute2<InterleaveMode> getMode() {
        return mode;
    }

    @Override
    public StageResult configure(Stream2 stream) {
        // Any stream that is not video fails here with IllegalStateException, before the cast
        // below.
        Preconditions.checkState(stream.getMediaType() == MediaType.VIDEO, "only video supported");
        VideoStream videoStream = (VideoStream) stream;
        
        // Input that is already interlaced gets IGNORE and no output stream is built.
        if (videoStream.getScanType() != ScanType.PROGRESSIVE) {
            logger.warn(String.format("Only %s supported. Interlacing configured for stream [%s]. ", ScanType.PROGRESSIVE, videoStream));
            return StageResult.of(FrameFilter.Action.IGNORE);
        }

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.fromVideoStream(videoStream);

        switch (mode.getValue()) {
            case INTERLEAVE_TOP_FIELD_FIRST:
                builder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case INTERLEAVE_BOTTOM_FIELD_FIRST:
                builder.setFieldOrder(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);
                break;
            default:
                throw new IllegalStateException("unsupported mode " + mode);
        }

        // Two input frames make one output frame, so the rate is halved; for example, 50 fps
        // becomes 25 fps.
        builder.setFrameRate(FrameRate.fromRational(videoStream.getFrameRate().multiply(IntRational.of(1,2))));
        interleaver = builder.buildVideoStream();

        // DELAY is used because an output frame exists only after the second frame of each pair
        // arrives.
        return StageResult.of(interleaver, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {
        if (interleaver == null) {
            return input;
        }

        // A null input carries no frame; it only reaches the finally block, which drops a
        // half-gathered pair.
        if (input != null) {
            // The first frame of a pair is only stored, and nothing is emitted yet.
            if (firstField == null) {
                firstField = input.retain();
                return null;
            } else if (secondField == null) {
                secondField = input.retain();
            } else {
                throw new IllegalStateException("received unexpected buffer");
            }
        }
        // Reached after the second frame or on null input. The finally block releases both held
        // frames in every case, including when interleaving throws, so each pair is used at most
        // once.
        try {
            if (firstField == null || secondField == null) {
                return null;
            } else {
                return interleaveFrames(firstField, secondField);
            }
        } finally {
            if (firstField != null) firstField.release();
            firstField = null;
            if (secondField != null) secondField.release();
            secondField = null;
        }
    }

    private MediaBuffer interleaveFrames(MediaBuffer one, MediaBuffer two) {
        ByteBuffer[] b1 = one.getBuffers();
        ByteBuffer[] b2 = two.getBuffers();

        FrameParameters frameParameters = one.getMetadata(FrameParameters.class);
        // Holds one stride per plane of the first frame. Each stride serves both as the row length
        // and as the start of the odd rows.
        int[] targetOffsets = fillOffsets(new int[b1.length], frameParameters);

        ByteBuffer[] target = interleaveBuffers(b1, b2, targetOffsets, frameParameters.getHeight(), frameParameters.getPixelFormat());

        // Propagated properties, geometry and pixel format all come from the first frame of the
        // pair.
        MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(one);
        builder.setBuffers(target);
        builder.setMetadata(Stream2.class, interleaver);
        builder.setMetadata(FrameParameters.class, frameParameters);
        // Runs when the output frame is released and returns every newly allocated plane to the
        // allocator.
        builder.setFlags(() -> {
            for (ByteBuffer buffer : target) {
                getAllocator().getValue().release(buffer);
            }
        });
        return builder.create();
    }

    private int[] fillOffsets(int[] offsets, FrameParameters frameParameters) {
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = frameParameters.getStride(i);
        }
        return offsets;
    }

    private ByteBuffer[] interleaveBuffers(ByteBuffer[] f1, ByteBuffer[] f2, int[] offsets, int height, PixelFormat format) {
        ByteBuffer[] result = new ByteBuffer[f1.length];
        for (int i = 0; i < f1.length; i++) {
            // Each output plane is as large as the first frame's matching plane.
            result[i] = allocator.getValue().allocate(f1[i].limit());

            // Rows are one stride long, even rows start at 0 and odd rows start at one stride. For
            // a plane of 5 rows, topFieldHeight is 3 (rows 0, 2 and 4) and bottomField is 2 (rows
            // 1 and 3).
            int top = 0;
            int topField = offsets[i];
            int bottomField = format.planeHeight(i, height) / 2;
            int topFieldHeight = (format.planeHeight(i, height) + 1) / 2;
            boolean interleaveFirstTopFirst = true;

            // Bottom-first swaps the start offsets and row counts, so the first frame fills the
            // odd rows and the second frame fills the even rows.
            if (mode.getValue() == InterleaveMode.INTERLEAVE_BOTTOM_FIELD_FIRST) {
                top = offsets[i];
                topField = 0;
                interleaveFirstTopFirst = false;
            }
            // Each call writes only its own half of the rows, reading those rows and their
            // neighbours from its own source frame.
            interpolateRows(f1[i], result[i], top, offsets[i], interleaveFirstTopFirst ? topFieldHeight : bottomField);
            interpolateRows(f2[i], result[i], topField, offsets[i], interleaveFirstTopFirst ? bottomField : topFieldHeight);
        }
        return result;
    }

    /**
     * Copies n rows of the given length, taking every second row from the offset and writing it to
     * the same position in the target.
     */
    private void copyFieldRows(ByteBuffer source, ByteBuffer target, int offset, int length, int n) {
        byte[] buffer = new byte[length];
        for (int i = 0; i < n; i++) {
            source.position(offset + (i * (length << 1)));
            target.position(offset + (i * (length << 1)));
            source.get(buffer);
            target.put(buffer, 0, buffer.length);
        }
        target.rewind();
    }

    /**
     * Writes every second row, starting at the offset, as a weighted average of the row itself and
     * its upper and lower neighbours; at the edges the row itself stands in for a missing neighbour.
     */
    private void interpolateRows(ByteBuffer source, ByteBuffer target, int offset, int length, int n) {
        byte[] buffer = new byte[length];
        byte[] bufferUp = new byte[length];
        byte[] bufferDown = new byte[length];
        byte[] targetBuf = new byte[length];
        for (int i = 0; i < n; i++) {
            source.position(offset + (i * (length << 1)));
            source.get(buffer);
            // Only the first row of the plane has no row above it, so it stands in for itself.
            if ((offset != 0 || i != 0)) {
                source.position(offset - length + (i * (length << 1)));
            } else {
                source.position(offset + (i * (length << 1)));
            }
            source.get(bufferUp);
            // When the row below would reach past the source limit, the row itself is used
            // instead.
            if (source.limit() < offset + (length << 1) + (i * (length << 1))) {
                source.position(offset + (i * (length << 1)));
            } else {
                source.position(offset + length + (i * (length << 1)));
            }
            source.get(bufferDown);
            target.position(offset + (i * (length << 1)));
            for (int j = 0; j < buffer.length; j++) {
                // Because + binds tighter than >>, this computes (2·row + up + down + 1) >> 2 on
                // unsigned bytes. For example, row 100, up 80 and down 121 give 402 >> 2 = 100.
                targetBuf[j] = (byte) ((buffer[j] & 0xff) + (buffer[j] & 0xff) + (1 + (bufferUp[j] & 0xff) + (bufferDown[j] & 0xff)) >> 2);
            }
            target.put(targetBuf, 0, buffer.length);
        }
        // Rewinds the target so it can be read from the start.
        target.rewind();
    }
}
