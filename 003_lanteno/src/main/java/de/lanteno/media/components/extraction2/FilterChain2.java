package de.lanteno.media.components.extraction2;

import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.ffmpeg.encoder.FieldParity;
import de.lanteno.ffmpeg.encoder.Filters;
import de.lanteno.ffmpeg.pipeline.FFScaler;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutSource;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each add method appends stages only when they change the frames. Every filter stage added is
 * preceded by a single-threaded FFmpeg stage.
 */
public class FilterChain2 {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterChain2.class);

    /**
     * Adds field-order handling to the provided {@link PipelineBuilder} if the
     * specified {@link VideoStream} is interlaced. This involves configuring a decoder
     * and applying a time-stretch filter to correctly handle interlaced video.
     *
     * @param builder the {@link PipelineBuilder} to which the field order handling stages will be added
     * @param inputVideoTrack the {@link VideoStream} to analyze for interlacing and field order information
     */
    public static void addFieldOrder(@Nonnull PipelineBuilder builder, @Nonnull VideoStream inputVideoTrack) {
        // Non-interlaced tracks get no deinterlacing stage.
        if (!inputVideoTrack.isInterlaced()) {
            // for non-interlaced x264 etc. this does not make sense
            return;
        }
        builder.addElement(FFmpeg.createPipelineWithConsumer(decoder -> decoder.getCpuThreadCount().setValue(1)));
        var fieldOrder = (ScanType.INTERLACED_TOP_FIELD_FIRST.equals(inputVideoTrack.getScanType())) ?
                FieldParity.TOP_FIELD_FIRST :
                FieldParity.BOTTOM_FIELD_FIRST;
        builder.addElement(Filters.deinterlaceWithParity(DeinterlaceMode.FRAME_FOR_EACH_FRAME, fieldOrder));
    }

    /**
     * Adds a crop filter stage to the provided {@link PipelineBuilder}.
     * The crop is configured based on the dimensions and offsets specified in the given {@link CleanAperture}.
     * If the provided {@link CleanAperture} is null, the method does nothing.
     *
     * @param builder the {@link PipelineBuilder} to which the crop filter stage will be added;
     *                must not be null
     * @param cleanAperture the {@link CleanAperture} defining the crop dimensions and offsets;
     *                      may be null
     */
    public static void addCrop(@Nonnull PipelineBuilder builder, @Nullable CleanAperture cleanAperture) {
        if (cleanAperture == null) {
            return;
        }

        builder.addElement(FFmpeg.createPipelineWithConsumer(decoder -> decoder.getCpuThreadCount().setValue(1)));
        // The casts truncate the aperture values, so a width of 1919.9 becomes 1919.
        var crop = Filters.crop(
                (int) cleanAperture.getWidth(),
                (int) cleanAperture.getHeight(),
                (int) cleanAperture.getHorizontalOffset(),
                (int) cleanAperture.getVerticalOffset()
        );
        builder.addElement(crop);
    }

    /**
     * Applies a LUT (Look-Up Table) to the provided video processing pipeline.
     * This function ensures compatibility with the specified LUT source
     * and adds the required filters to the pipeline for LUT application.
     *
     * @param builder the {@link PipelineBuilder} used to build the video processing pipeline
     * @param lut the {@link LutItem} to apply; must be a {@link LutSource} with a valid file
     * @param mode the {@link InterpolationMode} used for LUT interpolation
     */
    public static void addLut(@Nonnull PipelineBuilder builder, @Nonnull LutItem lut,
                              @Nonnull InterpolationMode mode) {

        if (lut instanceof LutSource lutSource) {
            var lutFile = lutSource.getSource2();
            // A missing LUT file is skipped with a warning instead of failing the pipeline. A Lut
            // that is not a LutSource is also skipped below.
            if (!lutFile.exists()) {
                LOGGER.warn("Omitting non-existant LUT at {}", lutFile.getPath());
                return;
            }

            builder.addElement(
                    FFmpeg.createPipelineWithConsumer(decoder -> decoder.getCpuThreadCount().setValue(1))
            );
            // The depth is threadCount() + 2. With 4 processors that is 4/2 + 2 = 4.
            builder.addSourceWithDepth(
                    Filters.lut3d(FileHelper.resourceToFile(lutFile).getAbsolutePath(), mode),
                    threadCount() + 2
            );
            return;
        }
        LOGGER.warn("Only LUT files are currently supported");
    }

    /**
     * Half the available processors, never below 1. One processor gives 1, and eight give 4.
     */
    private static int threadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }

    /**
     * Converts to RGB24, the SMPTE 170M matrix and JPEG range at the computed target size. Nothing
     * is added when the track already matches all four.
     */
    public static void addScaler(@Nonnull PipelineBuilder builder, @Nonnull VideoStream inputVideoTrack, @Nonnull ExtractionConfig extractionConfig) {
        var targetPixelFormat = PixelFormat.RGB24;
        var targetColorSpaceInfo = ColorMatrix.SMPTE170M;
        var targetColorRange = ColorRange2.JPEG;

        var targetSize = StreamSelector.computeTargetSize(
                inputVideoTrack,
                extractionConfig.getTargetDimension(),
                extractionConfig.getScalingStrategy()
        );

        if (targetPixelFormat == inputVideoTrack.getPixelFormat()
                && targetColorSpaceInfo == inputVideoTrack.getColorMatrix()
                && targetColorRange == inputVideoTrack.getColorRange()
                && Dimension2.of(inputVideoTrack.getWidth(), inputVideoTrack.getHeight()).equals(targetSize))
        {
            // nothing to do
            return;
        }

        builder.addElement(
                FFmpeg.createPipelineWithConsumer(decoder -> decoder.getCpuThreadCount().setValue(1))
        );
        FilterOptions out = new FFScaler();

        out.getTargetFormat().setValue(targetPixelFormat);       // format
        out.getTargetMatrix().setValue(targetColorSpaceInfo);
        out.getTargetRange().setValue(targetColorRange);    // out_range
        out.getTargetWidth().setValue(targetSize.getWidth());
        out.getTargetHeight().setValue(targetSize.getHeight());
        LOGGER.debug("applying scaler with pixel format [{}] and target dimension [{}]", targetPixelFormat, targetSize);
        builder.addElement(out);
    }

    /**
     * Zoom scaling can overshoot the target in one dimension. This crops the overflow equally from
     * both sides to get back to the requested size.
     */
    public static void addLetterbox(@Nonnull PipelineBuilder builder,@Nonnull VideoStream inputVideoTrack, @Nonnull ExtractionConfig extractionConfig) {
        // only necessary with zoom
        if (extractionConfig.getScalingStrategy() != ScaleMode.BOXFIT_ZOOM) {
            return;
        }

        var targetSize = extractionConfig.getTargetDimension();
        var scaledSrcSize = StreamSelector.computeTargetSize(
                inputVideoTrack,
                targetSize,
                extractionConfig.getScalingStrategy()
        );
        // The crop size is oriented the same way as the scaled size, so the subtractions below
        // compare matching sides.
        var orientedTargetSize = StreamSelector.rotateForOrientation(targetSize, inputVideoTrack.getRotationAngle());

        // For example, scaling to 320x135 with a 240x135 target gives offsets 40 and 0. An odd
        // difference rounds down, so 241 against 240 gives 0.
        var offsetX = (scaledSrcSize.getWidth() - orientedTargetSize.getWidth()) / 2;
        var offsetY = (scaledSrcSize.getHeight() - orientedTargetSize.getHeight()) / 2;

        builder.addElement(
                FFmpeg.createPipelineWithConsumer(decoder -> decoder.getCpuThreadCount().setValue(1))
        );
        builder.addElement(Filters.crop(orientedTargetSize.getWidth(), orientedTargetSize.getHeight(), offsetX, offsetY));
    }

    /**
     * Only a value of exactly 0 adds nothing. Any other value, negative included, adds the
     * filter factory's one-value stage, the rotation by that many radians.
     */
    public static void addValueFilter(@Nonnull PipelineBuilder builder, double speed) {
        if (speed == 0) {
            // ignore
            return;
        }

        builder.addElement(
                FFmpeg.createPipelineWithConsumer(decoder -> decoder.getCpuThreadCount().setValue(1))
        );
        builder.addElement(
                Filters.rotate(speed)
        );
    }
}
