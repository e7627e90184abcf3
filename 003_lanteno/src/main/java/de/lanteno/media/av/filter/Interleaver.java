/*
 * Combines each pair of consecutive progressive video frames into one interlaced frame at half the
 * frame rate. configure rejects non-video tracks, ignores any track that is not progressive and
 * builds an output track with the field order chosen by the mode attribute. process2 holds the
 * first frame of each pair, combines it with the second, and releases both inputs once the output
 * is built. In each plane, one frame's rows fill the even output rows and the other frame's rows
 * fill the odd ones, each blended with its neighbours in the source. The output goes into new
 * buffers that are returned to the allocator on release.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Interleaver extends BaseFilter {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Attribute2<FieldOrder> mode;
    private final Attribute2<Allocator> allocator = Attributes2.create("allocator", Allocator.instance, false, Allocator.class, this);
    /**
     * Held frames of the current pair; each is retained while held and released after every output
     * or flush.
     */
    private MediaBuffer firstField;
    private MediaBuffer secondField;
    private VideoTrack outputStream;

    public Interleaver() {
        mode = Attributes2.create("mode", FieldOrder.INTERLEAVE_TOP_FIELD_FIRST, false, FieldOrder.class, this);
    }

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    public Attribute2<FieldOrder> getMode() {
        return mode;
    }

    @Override
    public Decision configure(Track stream) {
        Preconditions.checkState(stream.getMediaType() == MediaType.VIDEO, "only video supported");
        VideoTrack videoTrack = (VideoTrack) stream;
        if (videoTrack.getScanType() != ScanType.PROGRESSIVE) {
            logger.warn(String.format("Only %s supported. Interlacing configured for stream [%s]. ", ScanType.PROGRESSIVE, videoTrack));
            return Decision.of(Action.IGNORE);
        }
        VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
        videoStreamBuilder.copyFromVideoStream(videoTrack);
        switch (mode.getValue()) {
            case INTERLEAVE_TOP_FIELD_FIRST:
                videoStreamBuilder.setFieldOrder(ScanType.INTERLACED_TOP_FIELD_FIRST);
                break;
            case INTERLEAVE_BOTTOM_FIELD_FIRST:
                videoStreamBuilder.setFieldOrder(ScanType.INTERLACED_BOTTOM_FIELD_FIRST);
                break;
            default:
                throw new IllegalStateException("unsupported mode " + mode);
        }
        // Two progressive frames make one interlaced frame, so 50 fps input yields 25 fps output.
        videoStreamBuilder.setFrameRate(FrameRate.fromRational(videoTrack.getFrameRate().multiply(IntRational.of(1, 2))));
        this.outputStream = videoStreamBuilder.buildVideoStream();
        return Decision.of(outputStream, Action.APPLY, Delivery.DELAY);
    }

    @Override
    public MediaBuffer process2(MediaBuffer buffer) {
        // outputStream is null when configure ignored the track; buffers then pass through
        // retained.
        if (this.outputStream == null) {
            return buffer == null ? null : buffer.retain();
        }
        if (buffer != null) {
            // The first frame of a pair produces no output yet.
            if (firstField == null) {
                firstField = buffer.retain();
                return null;
            } else if (secondField != null) {
                throw new IllegalStateException("received unexpected buffer");
            }
            secondField = buffer.retain();
        }

        // On a null flush with only one frame held, nothing is returned and that frame is
        // released, so an unpaired last frame is dropped.
        try {
            if (firstField == null || secondField == null) {
                return null;
            }
            return interleaveFields(firstField, secondField);
        } finally {
            if (firstField != null) {
                this.firstField.release();
            };
            firstField = null;
            if (secondField != null) {
                secondField.release();
            }
            secondField = null;
        }
    }

    /**
     * Metadata, timing and the Frame model come from the first frame only. The second frame
     * must have the same plane layout, strides and height.
     */
    private MediaBuffer interleaveFields(MediaBuffer first, MediaBuffer second) {
        ByteBuffer[] firstData = first.getBuffers();
        ByteBuffer[] secondData = second.getBuffers();

        Frame firstModel = first.getMetadata(Frame.class);
        // Strides come from the first frame's model, one for each buffer the frame has.
        int[] strides = fillStrides(new int[firstData.length], firstModel);
        ByteBuffer[] out = interleaveBuffers(firstData, secondData, strides, firstModel.getResolution().getHeight(), firstModel.getPixelFormat());

        MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(first);
        builder.setBuffers(out);

        builder.setMetadata(Track.class, outputStream);
        builder.setMetadata(Frame.class, firstModel);

        builder.setFlags(() -> {
            for (ByteBuffer buffer : out) {
                getAllocator().getValue().release(buffer);
            }
        });
        return builder.create();
    }

    private int[] fillStrides(int[] strides, Frame model) {
        for (int i = 0; i < strides.length; i++) {
            strides[i] = model.getStride(i);
        }
        return strides;
    }

    private ByteBuffer[] interleaveBuffers(ByteBuffer[] firstBuffers, ByteBuffer[] secondBuffers, int[] strides, int height, PixelFormat pixelFormat) {
        ByteBuffer[] out = new ByteBuffer[firstBuffers.length];
        for (int plane = 0; plane < firstBuffers.length; plane++) {
            // Each output plane is the size of the first frame's plane, and each of its rows is
            // written by one of the two fields.
            out[plane] = allocator.getValue().allocate(firstBuffers[plane].limit());
            int firstOffset = 0;
            int secondOffset = strides[plane];
            // Example: a plane height of 5 gives topFieldHeight 2 and bottomFieldHeight 3. With
            // top field first, the first frame writes rows 0, 2 and 4 from offset 0, and the
            // second frame writes rows 1 and 3 from one stride in. Bottom field first swaps both
            // the offsets and the counts.
            int topFieldHeight = pixelFormat.planeHeight(plane, height) / 2;
            int bottomFieldHeight = (pixelFormat.planeHeight(plane, height) + 1) / 2;
            boolean interlaceFirstTopSecondBottom = true;
            if (mode.getValue() == FieldOrder.INTERLEAVE_BOTTOM_FIELD_FIRST) {
                firstOffset = strides[plane];
                secondOffset = 0;
                interlaceFirstTopSecondBottom = false;
            }
            interpolateField(firstBuffers[plane], out[plane], firstOffset, strides[plane], interlaceFirstTopSecondBottom ? bottomFieldHeight : topFieldHeight);
            interpolateField(secondBuffers[plane], out[plane], secondOffset, strides[plane], interlaceFirstTopSecondBottom ? topFieldHeight : bottomFieldHeight);
        }

        return out;
    }

    /**
     * Copies every second row of data, starting at offset, unchanged into the same positions of
     * out; lineWidth is one row's stride, so the rows are two strides apart.
     */
    private void copyField(ByteBuffer data, ByteBuffer out, int offset, int lineWidth, int lines) {
        byte[] buf = new byte[lineWidth];
        int stride = lineWidth << 1;
        for (int row = 0; row < lines; row++) {
            int pos = offset + row * stride;
            data.position(pos);
            out.position(pos);
            data.get(buf);
            out.put(buf, 0, buf.length);
        }
        out.rewind();
    }

    /**
     * Writes every second row, starting at offset, into the same positions of out, each row
     * blended with the rows just above and below it in the source frame. lineWidth is a full row
     * stride, so rows of one field are two strides apart.
     */
    private void interpolateField(ByteBuffer data, ByteBuffer out, int offset, int lineWidth, int lines) {
        byte[] line = new byte[lineWidth];
        byte[] previousLine = new byte[lineWidth];
        byte[] nextLine = new byte[lineWidth];
        byte[] interpolated = new byte[lineWidth];
        int stride = lineWidth << 1;
        for (int row = 0; row < lines; row++) {
            int pos = offset + row * stride;

            data.position(pos);
            data.get(line); //current

            // The very first row has no row above it, so it stands in for itself.
            if (offset == 0 && row == 0) { //skip interpolation of first top line
                data.position(pos);
            } else {
                data.position(pos - lineWidth);
            }
            data.get(previousLine);

            // When the row below would run past the buffer's limit, the current row is used in its
            // place.
            if (data.limit() < pos + stride) { //interpolate last line as first
                data.position(pos);
            } else {
                data.position(pos + lineWidth);
            }
            data.get(nextLine);

            out.position(pos);

            for (int i = 0; i < lineWidth; i++) {
                // Addition binds before >>, so the whole sum is shifted. The weights are 1-2-1,
                // with 1 added before dividing by four: current 100, above 80, below 120 gives (1
                // + 200 + 80 + 120) >> 2 = 100.
                interpolated[i] = (byte) (1 + (line[i] & 0xFF) + (line[i] & 0xff) + (previousLine[i] & 0xff) + (nextLine[i] & 0xFF) >> 2);
            }
            out.put(interpolated, 0, interpolated.length);
        }
        out.rewind();
    }

    public static enum FieldOrder {
        INTERLEAVE_TOP_FIELD_FIRST(0),
        INTERLEAVE_BOTTOM_FIELD_FIRST(1);
        private int value;

        FieldOrder(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
}
