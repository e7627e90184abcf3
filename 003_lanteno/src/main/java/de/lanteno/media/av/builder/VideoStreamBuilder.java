/*
 * Describes video tracks. VideoStreamBuilder adds picture size, frame rates, scan order, colour
 * description and key-frame positions to the common builder, and VideoStream holds them together
 * with the base fields. On this builder copyFrom always goes through copyFromVideoStream, which
 * rejects tracks that are not VideoTrack. Construction runs the base constructor first, may then
 * derive a missing time base from the frame rate, and finally validates. A missing time base with
 * no frame rate, a width or height of zero or less, or an out-of-range rotation therefore fails at
 * build time. The display-size getters stretch one dimension by the pixel aspect ratio.
 */
package de.lanteno.media.av.builder;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.primitives.Ints;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.TimeBase;

import java.util.Arrays;

/**
 * Extends the raw StreamBuilder, so inherited setters return the raw builder type; only the
 * setters declared here return VideoStreamBuilder.
 */
public class VideoStreamBuilder
        extends StreamBuilder {

    /**
     * When the builder has no time base, this frame rate becomes the source of the built stream's
     * time base.
     */
    private FrameRate frameRate;
    private FrameRate avgFrameRate;
    private boolean fixedFrameRate;
    private int width;
    private int height;
    private AspectRatio pixelAspectRatio;
    private PixelFormat pixelFormat;
    /**
     * Stored as a ScanOrder. setFieldOrder and getFieldOrder convert to and from ScanType, while
     * the interlace-mode accessors use the stored value directly.
     */
    private ScanOrder fieldOrder;
    /**
     * Holds the key-frame positions as passed to setPackedLongs; the built stream copies the
     * array.
     */
    private long[] packedLongs;
    private float rotationAngle;
    private CleanAperture cleanAperture;
    private ColorPrimaries colorPrimaries;
    private ColorSpace transferCharacteristics;
    private ColorMatrix colorMatrix;
    private ColorRange colorRange;
    private String colorGamma;
    private String colorGammaExtraInfo;
    private boolean vfrHeuristics;

    /**
     * Each call creates a new VideoStream from the builder's current values, so one builder can
     * produce several streams.
     */
    public VideoTrack buildVideoStream() {
        return new VideoStream(this);
    }

    @Override
    public Track build() {
        return buildVideoStream();
    }

    public VideoStreamBuilder copyFromVideoStream(Track stream) {
        // Any other track type throws IllegalArgumentException without a message, before anything
        // is copied.
        checkArgument(stream instanceof VideoTrack);

        // This calls StreamBuilder's own copyFrom, not the override below, so there is no
        // recursion back into this method.
        super.copyFrom(stream);
        VideoTrack s = (VideoTrack) stream;

        this.frameRate = s.getFrameRate();
        this.avgFrameRate = s.getAvgFrameRate();
        this.fixedFrameRate = s.isFixedFrameRate();
        this.width = s.getWidth();
        this.height = s.getHeight();
        this.pixelAspectRatio = s.getPixelAspectRatio();
        this.pixelFormat = s.getPixelFormat();
        this.fieldOrder = s.getFieldOrder();
        // The array is copied so later writes to the source's array do not change the builder.
        // When the source has no positions, the builder's previous array is kept, not cleared.
        if (s.getKeyFramePositions() != null) {
            this.packedLongs = Arrays.copyOf(s.getKeyFramePositions(), s.getKeyFramePositions().length);
        }
        this.rotationAngle = s.getRotationAngle();
        this.cleanAperture = s.getCleanAperture();
        this.colorPrimaries = s.getColorPrimaries();
        this.transferCharacteristics = s.getColorTransfer();
        this.colorMatrix = s.getColorSpaceInfo();
        this.colorRange = s.getColorRange();
        this.colorGammaExtraInfo = s.getColorGammaExtraInfo();
        this.colorGamma = s.getColorGamma();
        this.vfrHeuristics = s.isVfrHeuristics();

        return this;
    }

    /**
     * Overridden so callers of the plain copyFrom also pick up the video fields; passing a
     * non-video track here throws.
     */
    @Override
    public StreamBuilder copyFrom(Track stream) {
        return this.copyFromVideoStream(stream);
    }

    public FrameRate getFrameRate() {
        return frameRate;
    }

    public VideoStreamBuilder setFrameRate(FrameRate frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public FrameRate getAvgFrameRate() {
        return avgFrameRate;
    }

    public VideoStreamBuilder setAvgFrameRate(FrameRate avgFrameRate) {
        this.avgFrameRate = avgFrameRate;
        return this;
    }

    public boolean isFixedFrameRate() {
        return fixedFrameRate;
    }

    public VideoStreamBuilder setFixedFrameRate(boolean fixedFrameRate) {
        this.fixedFrameRate = fixedFrameRate;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public VideoStreamBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public VideoStreamBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public AspectRatio getPixelAspectRatio() {
        return pixelAspectRatio;
    }

    public VideoStreamBuilder setPixelAspectRatio(AspectRatio pixelAspectRatio) {
        this.pixelAspectRatio = pixelAspectRatio;
        return this;
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public VideoStreamBuilder setPixelFormat(PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
        return this;
    }

    /**
     * Converted from the stored ScanOrder on each call, so a value set through setInterlaceMode is
     * visible here too.
     */
    public ScanType getFieldOrder() {
        return ScanType.fromFieldOrder(fieldOrder);
    }

    public VideoStreamBuilder setFieldOrder(ScanType fieldOrder) {
        this.fieldOrder = ScanOrder.fromScanType(fieldOrder);
        return this;
    }

    public ScanOrder getInterlaceMode() {
        return fieldOrder;
    }

    /**
     * Writes the same field as setFieldOrder, but without conversion.
     */
    public void setInterlaceMode(ScanOrder scanOrder) {
        this.fieldOrder = scanOrder;
    }

    public long[] getPackedLongs() {
        return packedLongs;
    }

    /**
     * Stores the caller's array itself, so changes made to it before build are seen by the built
     * stream, whose constructor then copies it.
     */
    public VideoStreamBuilder setPackedLongs(long[] packedLongs) {
        this.packedLongs = packedLongs;
        return this;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public VideoStreamBuilder setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
        return this;
    }

    public CleanAperture getCleanAperture() {
        return cleanAperture;
    }

    public VideoStreamBuilder setCleanAperture(CleanAperture cleanAperture) {
        this.cleanAperture = cleanAperture;
        return this;
    }

    public ColorPrimaries getColorPrimaries() {
        return colorPrimaries;
    }

    public VideoStreamBuilder setColorPrimaries(ColorPrimaries colorPrimaries) {
        this.colorPrimaries = colorPrimaries;
        return this;
    }

    public ColorSpace getTransferCharacteristics() {
        return transferCharacteristics;
    }

    public VideoStreamBuilder setTransferCharacteristics(ColorSpace transferCharacteristics) {
        this.transferCharacteristics = transferCharacteristics;
        return this;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    public VideoStreamBuilder setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        return this;
    }

    public ColorRange getColorRange() {
        return colorRange;
    }

    public VideoStreamBuilder setColorRange(ColorRange colorRange) {
        this.colorRange = colorRange;
        return this;
    }

    public String getColorGamma() {
        return colorGamma;
    }

    public VideoStreamBuilder setColorGamma(String colorGamma) {
        this.colorGamma = colorGamma;
        return this;
    }

    /**
     * There is no getter for this value; VideoStream reads the field directly.
     */
    public VideoStreamBuilder setColorGammaExtraInfo(String colorGammaExtraInfo) {
        this.colorGammaExtraInfo = colorGammaExtraInfo;
        return this;
    }

    public boolean isVfrHeuristics() {
        return vfrHeuristics;
    }

    public VideoStreamBuilder setVfrHeuristics(boolean vfrHeuristics) {
        this.vfrHeuristics = vfrHeuristics;
        return this;
    }

    /**
     * All fields are fixed at construction. The frame offsets array is the one exception, since
     * getKeyFramePositions returns it without copying.
     */
    public static class VideoStream
            extends StreamBuilder.StreamImpl
            implements VideoTrack {

        private final FrameRate frameRate;
        private final FrameRate avgFrameRate;
        private final boolean fixedFrameRate;
        private final int width;
        private final int height;
        private final AspectRatio pixelAspectRatio;
        private final PixelFormat pixelFormat;
        private final ScanOrder fieldOrder;
        /**
         * Not final because it is assigned only when the builder has an array; otherwise it stays
         * null.
         */
        private long[] packedLongs;
        private final float rotationAngle;
        private final CleanAperture cleanAperture;
        private final ColorPrimaries colorPrimaries;
        private final ColorSpace transferCharacteristics;
        private final ColorMatrix colorMatrix;
        private final ColorRange colorRange;
        private final String colorGamma;
        private final String colorGammaExtraInfo;
        private final boolean vfrHeuristics;

        /**
         * The base constructor runs first with MediaType.VIDEO, so duration and start time are
         * converted only by a time base the builder supplied.
         */
        private VideoStream(VideoStreamBuilder builder) {
            super(builder, MediaType.VIDEO);
            this.frameRate = builder.getFrameRate();
            // A time base from the frame rate is filled in only when the builder gave none. This
            // happens after the base constructor's conversions, so duration and start time stay in
            // the units they were given.
            if (frameRate != null && getTimeBase() == null) {
                this.timeBase = TimeBase.of(frameRate.getTimeBase());
            }
            this.avgFrameRate = builder.getAvgFrameRate();
            this.fixedFrameRate = builder.isFixedFrameRate();
            this.width = builder.getWidth();
            this.height = builder.getHeight();
            // A missing pixel aspect ratio defaults to 1:1, and the display-size getters rely on
            // this value being non-null.
            this.pixelAspectRatio = builder.getPixelAspectRatio() != null
                    ? builder.getPixelAspectRatio()
                    : AspectRatio.of4(1, 1);
            this.pixelFormat = builder.getPixelFormat();
            this.fieldOrder = builder.getInterlaceMode();
            if (builder.packedLongs != null) {
                // The copy is taken at build time, and getKeyFramePositions then returns this
                // copy.
                this.packedLongs = Arrays.copyOf(builder.getPackedLongs(), builder.getPackedLongs().length);
            }
            this.rotationAngle = builder.getRotationAngle();
            this.cleanAperture = builder.getCleanAperture();
            this.colorPrimaries = builder.getColorPrimaries();
            this.transferCharacteristics = builder.getTransferCharacteristics();
            this.colorMatrix = builder.getColorMatrix();
            this.colorRange = builder.getColorRange();
            this.colorGamma = builder.getColorGamma();
            // Read straight from the builder fields, since the builder has no getters for these
            // two values.
            this.colorGammaExtraInfo = builder.colorGammaExtraInfo;
            this.vfrHeuristics = builder.vfrHeuristics;

            // Runs after every field is set, so the checks see the final time base and dimensions.
            validate();
        }

        @Override
        protected void validate() {
            super.validate();
            // A time base must have come either from the builder or from the frame rate.
            checkArgument(this.timeBase != null, "No timeBase set!");
            checkArgument(width > 0, "Illegal width: %s", width);
            checkArgument(height > 0, "Illegal height: %s", height);
            // Both ends are inclusive, and the angle is not normalised, so 360 and 0 remain
            // distinct stored values.
            checkArgument(
                    rotationAngle >= -360 && rotationAngle <= 360,
                    "Illegal rotationAngle: %s", rotationAngle);
        }

        @Override
        public VideoCodec getCodecId() {
            // Throws ClassCastException if the codec is not a VideoCodec; null passes. Because
            // getCodec is routed here, every codec read goes through this cast.
            return (VideoCodec) super.getCodec();
        }

        @Override
        public FrameRate getFrameRate() {
            return frameRate;
        }

        @Override
        public FrameRate getAvgFrameRate() {
            return avgFrameRate;
        }

        @Override
        public ScanOrder getFieldOrder() {
            return fieldOrder;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public Resolution2 getFrameSize() {
            return Resolution2.of3(width, height);
        }

        @Override
        public int getDisplayWidth() {
            // Starts from the clean aperture width, truncated to int, when one is set. Only a
            // pixel aspect ratio wider than tall stretches the width: for example, width 720 with
            // ratio 4:3 gives 720*4/3 = 960. The product is computed in long, and a result beyond
            // int range makes checkedCast throw IllegalArgumentException.
            int w = cleanAperture != null ? (int) cleanAperture.getWidth() : getWidth();
            if (pixelAspectRatio.getNumerator() > pixelAspectRatio.getDenominator()) {
                return Ints.checkedCast(w * (long) pixelAspectRatio.getNumerator() / pixelAspectRatio.getDenominator());
            }
            return w;
        }

        @Override
        public int getDisplayHeight() {
            // Mirrors the width rule: only a ratio taller than wide stretches the height. For
            // example, height 480 with ratio 8:9 gives 480*9/8 = 540, and integer division floors,
            // so 481 gives 541. Neither dimension is ever reduced by the ratio.
            int h = cleanAperture != null ? (int) cleanAperture.getHeight() : getHeight();
            if (pixelAspectRatio.getDenominator() > pixelAspectRatio.getNumerator()) {
                return Ints.checkedCast(h * (long) pixelAspectRatio.getDenominator() / pixelAspectRatio.getNumerator());
            }
            return h;
        }

        @Override
        public boolean isFixedFrameRate() {
            return fixedFrameRate;
        }

        @Override
        public float getRotationAngle() {
            return rotationAngle;
        }

        @Override
        public Resolution2 getDisplaySize() {
            return Resolution2.of3(getDisplayWidth(), getDisplayHeight());
        }

        @Override
        public AspectRatio getPixelAspectRatio() {
            return pixelAspectRatio;
        }

        @Override
        public AspectRatio getStorageAspectRatio() {
            // Returns null only when both stored dimensions are zero; the ratio uses the stored
            // size, not the display size.
            if (width == 0 && height == 0)
                return null;
            // For example, 1920x1080 gives AspectRatio.of4(1920, 1080).
            return AspectRatio.of4(width, height);
        }

        @Override
        public AspectRatio getDisplayAspectRatio() {
            // Uses the cropped and stretched display dimensions. For example, 720x480 with ratio
            // 8:9 and no clean aperture gives a display size of 720x540, and so
            // AspectRatio.of4(720, 540).
            int bw = getDisplayWidth();
            int bh = getDisplayHeight();
            if (bw == 0 && bh == 0)
                return null;
            return AspectRatio.of4(bw, bh);
        }

        @Override
        public PixelFormat getPixelFormat() {
            return pixelFormat;
        }

        @Override
        public boolean isInterlaced() {
            // A stream without a field order reports itself as not interlaced rather than
            // throwing.
            return fieldOrder != null && fieldOrder.isInterlaced();
        }

        @Override
        public ScanType getScanType() {
            return ScanType.fromFieldOrder(fieldOrder);
        }

        @Override
        public long[] getKeyFramePositions() {
            return packedLongs;
        }

        @Override
        public ColorPrimaries getColorPrimaries() {
            return colorPrimaries;
        }

        @Override
        public ColorSpace getColorTransfer() {
            return transferCharacteristics;
        }

        @Override
        public ColorMatrix getColorSpaceInfo() {
            return colorMatrix;
        }

        @Override
        public ColorRange getColorRange() {
            return colorRange;
        }

        @Override
        public String getColorGamma() {
            return colorGamma;
        }

        @Override
        public String getColorGammaExtraInfo() {
            return colorGammaExtraInfo;
        }

        @Override
        public CleanAperture getCleanAperture() {
            return cleanAperture;
        }

        @Override
        public boolean isVfrHeuristics() {
            return vfrHeuristics;
        }

        @Override
        public Codec2 getCodec() {
            // Routed through getCodecId, so the codec is always read with the VideoCodec cast.
            return getCodecId();
        }

        @Override
        public String toString() {
            // Appends the video-specific fields after the shared base listing; avgFrameRate, the
            // key-frame positions and the two gamma strings are not printed.
            return "VideoStream[" + describeFields()
                + ", frameRate=" + frameRate
                + ", hasFixedFrameRate=" + fixedFrameRate
                + ", width=" + width
                + ", height=" + height
                + ", pixelAspectRatio=" + pixelAspectRatio
                + ", pixelFormat=" + pixelFormat
                + ", fieldOrder=" + fieldOrder
                + ", colorPrimaries=" + colorPrimaries
                + ", transferCharacteristics=" + transferCharacteristics
                + ", colorMatrix=" + colorMatrix
                + ", colorRange=" + colorRange
                + ", rotationAngle=" + rotationAngle
                + ", cleanAperture=" + cleanAperture
                + ", vfrHeuristics=" + vfrHeuristics
                + "]";
        }
    }
}
