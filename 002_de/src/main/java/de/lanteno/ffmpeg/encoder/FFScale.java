/*
 * Converts video frames to a target pixel format, color matrix, color range and size with
 * libswscale. configure must run first, and only once if it returns APPLY: it resolves the input
 * and output formats through updateFormats and either decides no conversion is needed or builds
 * the output track. scale then converts each frame into a freshly allocated native image, creating
 * the SwsContext and its colorspace details on the first frame only. When the track carries no
 * pixel format, resolution is deferred to the first frame's FrameParams. The in/out fields are
 * shared state written by configure and updateFormats and read by scale and toString.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.swscale.SWScaleLib;
import de.lanteno.ffmpeg.jni.swscale.SwsContext;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.audiomapping.ConversionSettings;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFScale extends ConversionSettings {
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    private SwsContext swsContext;

    /**
     * The default flags select bicubic scaling with full chroma interpolation and accurate
     * rounding; they are read only when the SwsContext is first created, so changes after the
     * first frame have no effect.
     */
    private Attribute2<Integer> flagsOption = AttributeFactory.create("flags", SWScaleLib.SWS_BICUBIC | SWScaleLib.SWS_FULL_CHR_H_INT | SWScaleLib.SWS_FULL_CHR_H_INP | SWScaleLib.SWS_ACCURATE_RND, false, Integer.class, this);
    /**
     * Passed to av_image_alloc as the row alignment of each output frame, which is why output line
     * sizes may exceed width times bytes per pixel.
     */
    private Attribute2<Integer> lineAlignmentOption = AttributeFactory.create("lineAlignment", 32, false, Integer.class, this);

    /**
     * Stays null when configure returns IGNORE, and scale treats null as pass-through; the
     * once-only check in configure therefore trips only after an APPLY result.
     */
    private VideoTrack outputInfo;

    /** input format is defined in stream, not in builder */
    private boolean inputFormatPending;

    /**
     * Codec-level values, as looked up through the source and target settings.
     */
    private PixelFormat inFormat;
    private PixelFormat outFormat;
    private de.lanteno.media.codec.ColorMatrix inMatrix;
    private de.lanteno.media.codec.ColorMatrix outMatrix;
    private ColorRange3 inRange;
    private ColorRange3 outRange;
    /**
     * Native equivalents of the values above, derived in updateFormats and handed to libswscale.
     */
    private AVPixelFormat inPixelFormat;
    private AVPixelFormat outPixelFormat;
    private ColorMatrix inColorMatrix;
    private ColorMatrix outColorMatrix;
    private ColorRange inColorRange;
    private ColorRange outColorRange;

    private int inWidth;
    private int outWidth;
    private int inHeight;
    private int outHeight;

    public Attribute2<Integer> getFlags() {
        return flagsOption;
    }

    public Attribute2<Integer> getLineAlignment() {
        return lineAlignmentOption;
    }

    @Override
    public FilterResult configure(MediaTrack info) {
        // Only video tracks can be scaled; any other track type throws before any state is
        // touched.
        Preconditions.checkArgument(info instanceof VideoTrack, "Cannot process " + info.getClass().getName());
        Preconditions.checkState(outputInfo == null, "May only be called once");
        VideoTrack track = (VideoTrack) info;
        inFormat = track.getPixelFormat();
        // The track's matrix and range pass through the source settings' lookups before being
        // resolved to native values.
        inMatrix = getSourceMatrix().lookup(track.getColorMatrix());
        inRange = getSourceRange().lookup(track.getColorRange());
        // Not required here, so a track without a pixel format marks the input as pending instead
        // of throwing.
        updateFormats(false);

        FrameContextBuilder builder = new FrameContextBuilder();
        builder.setTrack(track);

        // While pending, the output format, matrix and range are still unknown, so the builder
        // keeps the track's own values.
        if (!inputFormatPending) {
            builder.setOutFormat(outFormat);
            builder.setOutMatrix(outMatrix);
            builder.setOutRange(outRange);
        }

        // Input width is taken from getProfile() and height from getLevel().
        inWidth = track.getProfile();
        inHeight = track.getLevel();
        // An unset target dimension keeps the input value, each side independently: input
        // 1920x1080 with only target width 1280 gives 1280x1080.
        outWidth = getTargetWidth().getValue() != null ? getTargetWidth().getValue() : inWidth;
        outHeight = getTargetHeight().getValue() != null ? getTargetHeight().getValue() : inHeight;

        // Identical formats and size mean nothing to do; outputInfo stays null, so scale will pass
        // frames through. A pending input is never ignored because its format is unknown.
        if (outPixelFormat == inPixelFormat && outColorMatrix == inColorMatrix && outColorRange == inColorRange && outWidth == inWidth && outHeight == inHeight
        && !inputFormatPending) {
            return FilterResult.of(FilterAction.IGNORE);
        }

        builder.setOutFormat(getTargetFormat().lookup(outFormat));
        builder.setWidth(outWidth);
        builder.setHeight(outHeight);
        // Building outputInfo is what switches scale from pass-through to conversion.
        outputInfo = builder.build();
        logger.debug("FFScale configured for: {}", info.getUri().toASCIIString());
        logger.debug(toString());
        return FilterResult.of(outputInfo, FilterAction.APPLY);
    }

    /**
     * Fills every in/out field from inFormat, inMatrix and inRange; a missing matrix falls back to
     * SWS_CS_DEFAULT and a missing range to MPEG on both sides. With required set, as from scale,
     * a missing pixel format throws instead of deferring.
     */
    private void updateFormats(boolean required) {
        if (inFormat == null) {
            if (required)
                throw new IllegalArgumentException("Pixelformat missing from input stream");

            inputFormatPending = true;
            return;
        }
        inputFormatPending = false;
        inPixelFormat = AVPixelFormat.fromPixelFormat(inFormat);
        inColorMatrix = inMatrix != null ? ColorMatrix.fromMatrix(inMatrix) : ColorMatrix.SWS_CS_DEFAULT;
        inColorRange = inRange != null ? ColorRange.fromRange(inRange) : ColorRange.MPEG;

        // Output values are derived from the input values through the target settings' lookups.
        outFormat = getTargetFormat().lookup(inFormat);
        outPixelFormat = AVPixelFormat.fromPixelFormat(outFormat);
        outMatrix = getTargetMatrix().lookup(inMatrix);
        outColorMatrix = outMatrix != null ? ColorMatrix.fromMatrix(outMatrix) : ColorMatrix.SWS_CS_DEFAULT;
        outRange = getTargetRange().lookup(inRange);
        outColorRange = outRange != null ? ColorRange.fromRange(outRange) : ColorRange.MPEG;
    }

    @Override
    public MediaBuffer scale(MediaBuffer buffer) {
        // Without outputInfo, configure chose IGNORE, so the input is returned unchanged via
        // retain().
        if (outputInfo == null) {
            // no conversion
            return buffer.retain();
        }
        FrameParams params = buffer.get(FrameParams.class);

        // Resolves a deferred input format from the first frame; updateFormats clears the pending
        // flag, so this runs only once.
        if (inputFormatPending) {
            inFormat = params.getPixelFormat();
            inMatrix = getSourceMatrix().lookup(params.getColorMatrix());
            inRange = getSourceRange().lookup(params.getColorRange());
            updateFormats(true);
        }
        // Four entries match the four-plane layout av_image_alloc fills.
        PPointer planeData = PPointer.allocate(4L, Byte.class).collect();
        IntPointer lineSizes = IntPointer.allocate(4L).collect();

        // A new output image is allocated for every frame and freed by the disposable set on the
        // result.
        AVUtilLib.av_image_alloc(planeData,
                lineSizes,
                outWidth,
                outHeight,
                outPixelFormat,
                lineAlignmentOption.getValue());

        VideoFrameBuilder outputBuilder = new VideoFrameBuilder();
        outputBuilder.setParams(params);
        outputBuilder.setFormat(outFormat);
        outputBuilder.setWidth(outWidth);
        outputBuilder.setHeight(outHeight);
        // YUV formats copy one line size per component, other formats only the first, as they are
        // packed into a single plane.
        int[] lineSizesArray = new int[outFormat.isYuv() ? outFormat.getComponents() : 1];
        lineSizes.readInto(lineSizesArray);
        outputBuilder.setLineSizes(lineSizesArray);
        FrameParams outputParams = outputBuilder.build();

        // Created lazily so a deferred input format is known; from then on size, format, flags and
        // colorspace are fixed for this instance.
        if (swsContext == null) {
            swsContext = SwsContext.getContext(inWidth, inHeight, inPixelFormat,
                    outWidth, outHeight, outPixelFormat,
                    flagsOption.getValue(),
                    null, null, null);

            if (logger.isTraceEnabled()) {
                logger.trace("colorspace details before sws_setColorspaceDetails:");
                logColorspaceDetails();
            }
            PPointer inv_table = PPointer.allocate(Integer.class).collect();
            IntPointer srcRange = IntPointer.allocate();
            PPointer table = PPointer.allocate(Integer.class).collect();
            IntPointer dstRange = IntPointer.allocate();
            IntPointer brightness = IntPointer.allocate().collect();
            IntPointer contrast = IntPointer.allocate().collect();
            IntPointer saturation = IntPointer.allocate().collect();
            // Reads the current details so brightness, contrast and saturation are kept; the
            // tables and range flags read here are replaced below.
            swsContext.sws_getColorspaceDetails(inv_table, srcRange, table, dstRange, brightness, contrast, saturation);

            int[] ps = new int[4];
            // Four coefficient ints each for the source and destination matrices.
            IntPointer p = SWScaleLib.sws_getCoefficients(inColorMatrix.coefficient);
            p.readInto(ps);

            int[] out_ps = new int[4];
            IntPointer out_p = SWScaleLib.sws_getCoefficients(outColorMatrix.coefficient);
            out_p.readInto(out_ps);

            IntPointer pSrc_range = IntPointer.of(new int[]{inColorRange.value});
            IntPointer pDst_range = IntPointer.of(new int[]{outColorRange.value});

            // Source coefficients and range come first, destination second, as
            // sws_setColorspaceDetails expects.
            swsContext.sws_setColorspaceDetails(
                    ps,
                    pSrc_range.getValue(),
                    out_ps,
                    pDst_range.getValue(),
                    brightness.getValue(),
                    contrast.getValue(),
                    saturation.getValue());

            if (logger.isTraceEnabled()) {
                logger.trace("colorspace details after sws_setColorspaceDetails:");
                logColorspaceDetails();
            }
        }
        IntPointer inputLineSizes = IntPointer.allocate(4L).collect();
        PPointer inputPlaneData = PPointer.allocate(4L, Byte.class).collect();

        // Non-YUV input is handled as one packed plane; YUV input uses getPlanes() planes.
        int inPlanes = 1;
        if (inFormat.isYuv())
            inPlanes = inFormat.getPlanes();

        for (int plane = 0; plane < inPlanes; plane++) {
            // Planes with a zero line size are skipped and left as allocated.
            if (params.getLineSize(plane) != 0) {
                inputLineSizes.at((long) plane).setValue(params.getLineSize(plane));
                inputPlaneData.asPPointer(Byte.class).at(plane).setPointer(Pointer.fromByteBuffer(buffer.getBuffer(plane)));
            }
        }
        // The whole picture is converted as one slice starting at row 0 and covering inHeight
        // rows.
        swsContext.scale(inputPlaneData, inputLineSizes, 0, inHeight, planeData, lineSizes);
        List<ByteBuffer> planeBuffersDirect = new ArrayList<>();
        // Every non-null output plane becomes a ByteBuffer of line size times plane height; a line
        // size of 1280 over 720 rows gives 921600 bytes. For YUV the row count per plane comes
        // from getPlaneHeight.
        for (int plane = 0; plane < 4; plane++) {
            Pointer<Byte> pp = planeData.asPPointer(Byte.class).at(plane).getPointer();
            if (pp != null && pp.getPeer() != 0) {
                int planeHeight = outFormat.isYuv() ? outFormat.getPlaneHeight(plane, outHeight) : outHeight;

                planeBuffersDirect.add(pp.asByteBuffer(lineSizes.at((long) plane).getBoxed() * planeHeight));
            }
        }
        // Starts from the input buffer, then replaces its planes and its track and frame metadata
        // with the converted ones.
        MediaBufferBuilder result = MediaBufferBuilder.of(buffer);
        result.setBuffers(planeBuffersDirect);
        result.setMetadata(MediaTrack.class, outputInfo);
        result.setMetadata(FrameParams.class, outputParams);
        // av_image_alloc places all planes in one block referenced by the first pointer, so
        // av_freep on planeData releases the whole output image.
        result.setDisposable(() -> AVUtilLib.av_freep(planeData));
        return result.build();
    }

    /**
     * Reads the context's current colorspace tables, ranges and adjustments and logs them; callers
     * invoke it only with trace enabled and after swsContext exists.
     */
    private void logColorspaceDetails() {
        PPointer inv_table = PPointer.allocate(Integer.class).collect();
        IntPointer srcRange = IntPointer.allocate();
        PPointer table = PPointer.allocate(Integer.class).collect();
        IntPointer dstRange = IntPointer.allocate();
        IntPointer brightness = IntPointer.allocate().collect();
        IntPointer contrast = IntPointer.allocate().collect();
        IntPointer saturation = IntPointer.allocate().collect();
        swsContext.sws_getColorspaceDetails(inv_table, srcRange, table, dstRange, brightness, contrast, saturation);
        int[] intv_table = new int[4];
        inv_table.getPointer().asIntPointer().readInto(intv_table);
        int[] intable = new int[4];
        table.getPointer().asIntPointer().readInto(intable);
        logger.debug("inv_table: " + Arrays.toString(intv_table) + ", srcRange:" + srcRange.getValue() + ", table: " + Arrays.toString(intable)
                 + ", dstRange: " + dstRange.getValue() +
                ", brightness: " + brightness.getValue() + ", contrast: " + contrast.getValue() + ", saturation: " + saturation.getValue()
        );
    }

    @Override
    public void release() {
        // Does nothing when no frame was ever converted, as the context is created on the first
        // scale call.
        if (swsContext != null) {
            swsContext.free();
        }
    }

    @Override
    public String toString() {
        // Before configure sets inFormat only a placeholder is returned; omitNullValues drops
        // native values still unresolved while the input format is pending.
        if (inFormat == null)
            return "FFScale <Not yet configured>";

        return MoreObjects.toStringHelper(this)
                .add("inFormat", inPixelFormat)
                .add("outFormat", outPixelFormat)
                .add("inMatrix", inColorMatrix)
                .add("outMatrix", outColorMatrix)
                .add("inRange", inColorRange)
                .add("outRange", outColorRange)
                .add("inWidth", inWidth)
                .add("outWidth", outWidth)
                .add("inHeight", inHeight)
                .add("outHeight", outHeight)
                .omitNullValues().toString();
    }


}
