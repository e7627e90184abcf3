/*
 * Adds the optional per-frame filter stages of an extraction to a Pipeline: deinterlace, crop, 3D
 * LUT, pixel-format and size conversion, zoom crop and rotation. Each static helper returns
 * without changing the pipeline when its step is not needed. Otherwise it adds an FFmpeg options
 * stage that sets thread count 1, then its filter; the LUT filter is the exception and goes in
 * through addParallel. applyScaler and applyZoomCrop compute the same target through
 * ExtractionStreamSelector.computeTargetDimension. The zoom crop's offsets assume frames already
 * scaled to that target, so it belongs after the scaler.
 */
package de.lanteno.media.components.extraction;

import de.lanteno.ffmpeg.pipeline.DeinterlaceMode;
import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.pipeline.FieldOrder;
import de.lanteno.ffmpeg.pipeline.Filters;
import de.lanteno.ffmpeg.pipeline.FrameReader;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.item.Entry;
import de.lanteno.item.MediaItem;
import de.lanteno.item.filevolume.FileVolumes;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.CropRect;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Dimensions;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.filter.Scaler;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.stream.PictureStream;
import de.lanteno.media.components.lut.FrameProcessor;
import de.lanteno.media.components.lut.LutFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterSetup {

    private static final Logger log = LoggerFactory.getLogger(FilterSetup.class);

    public static void applyFieldOrder(@Nonnull Pipeline pipeline, @Nonnull PictureStream stream) {
        if (!stream.isInterlaced()) {
            return; // not interlaced
        }
        pipeline.add(FFmpeg.options(p -> p.threadCount().set(1)));
        // Only INTERLACED_TOP_FIELD_FIRST gives top-field-first; any other scan type of an
        // interlaced stream is treated as bottom-field-first.
        FieldOrder fieldOrder = ScanType.INTERLACED_TOP_FIELD_FIRST.equals(stream.getScanType())
                ? FieldOrder.TOP_FIELD_FIRST : FieldOrder.BOTTOM_FIELD_FIRST;
        pipeline.add(Filters.deinterlace(DeinterlaceMode.FRAME_FOR_EACH_FRAME, fieldOrder));
    }

    public static void applyCrop(@Nonnull Pipeline pipeline, @Nullable CropRect crop) {
        if (crop == null) {
            return; // no crop defined
        }
        pipeline.add(FFmpeg.options(p -> p.threadCount().set(1)));
        // Arguments go width, height, left, top; the int casts drop any fraction, so a left of
        // 10.7 crops from 10.
        pipeline.add(Filters.crop((int) crop.getWidth(), (int) crop.getHeight(), (int) crop.getLeft(), (int) crop.getTop()));
    }

    public static void applyLut(@Nonnull Pipeline pipeline, @Nonnull FrameProcessor processor, @Nonnull InterpolationMode interpolationMode) {
        // Other processor kinds and missing LUT files only log a warning, so extraction continues
        // without the LUT.
        if (!(processor instanceof LutFile)) {
            log.warn("Only LUT files are currently supported");
            return;
        }
        MediaItem lut = ((LutFile) processor).getFile();
        if (!lut.exists()) {
            log.warn("Omitting non-existant LUT at {}", lut.getPath());
            return;
        }
        pipeline.add(FFmpeg.options(p -> p.threadCount().set(1)));
        // The LUT must resolve to a local file through FileVolumes; addParallel gets threadCount()
        // + 2, which is 4 + 2 = 6 on eight processors.
        pipeline.addParallel(Filters.lut3d(FileVolumes.toFile((Entry) lut).getAbsolutePath(),
                interpolationMode), threadCount() + 2);
    }

    private static int threadCount() {
        // Half the processors, at least 1: with one processor the division gives 0, which is
        // raised to 1.
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }

    public static void applyScaler(@Nonnull Pipeline pipeline, @Nonnull PictureStream stream, @Nonnull ExtractionConfig config) {
        PixelFormat pixelFormat = PixelFormat.RGB24;
        ColorSpace colorspace = ColorSpace.SMPTE170M;
        ColorRange colorRange = ColorRange.JPEG;
        Dimension2 target = ExtractionStreamSelector.computeTargetDimension(stream, config.getTargetDimension(), config.getScalingStrategy());
        // The scaler is skipped only when the stream already has RGB24, SMPTE170M, JPEG range and
        // the normalized target size; any single mismatch adds it.
        if (pixelFormat == stream.getPixelFormat() && colorspace == stream.getColorSpace()
                && colorRange == stream.getColorRange() && stream.getDimension().equals(Dimensions.normalize(target))) {
            return;
        }
        pipeline.add(FFmpeg.options(p -> p.threadCount().set(1)));
        Scaler scaler = new FrameReader();
        scaler.pixelFormat().set(pixelFormat);
        scaler.colorSpace().set(colorspace);
        scaler.colorRange().set(colorRange);
        scaler.width().set((Integer) target.getWidth());
        scaler.height().set((Integer) target.getHeight());
        log.debug("applying scaler with pixel format [{}] and target dimension [{}]", pixelFormat, target);
        pipeline.add(scaler);
    }

    public static void applyZoomCrop(@Nonnull Pipeline pipeline, @Nonnull PictureStream stream, @Nonnull ExtractionConfig config) {
        if (config.getScalingStrategy() != ScalingStrategy.BOXFIT_ZOOM) {
            return;
        }
        Dimension2 requested = config.getTargetDimension();
        Dimension2 target = ExtractionStreamSelector.computeTargetDimension(stream, requested, config.getScalingStrategy());
        Dimension2 cropSize = ExtractionStreamSelector.applyRotation(requested, stream.getRotation());
        // Centres the crop in the zoomed frame: a 320 by 135 target with a 240 by 135 crop gives
        // offsets 40 and 0; an odd difference rounds down.
        int offsetX = (target.getWidth() - cropSize.getWidth()) / 2;
        int offsetY = (target.getHeight() - cropSize.getHeight()) / 2;
        pipeline.add(FFmpeg.options(p -> p.threadCount().set(1)));
        pipeline.add(Filters.crop(cropSize.getWidth(), cropSize.getHeight(), offsetX, offsetY));
    }

    public static void applyAngle(@Nonnull Pipeline pipeline, double angle) {
        // Only an exact zero skips the rotate filter.
        if (angle == 0.0) {
            return; // no rotation
        }
        pipeline.add(FFmpeg.options(p -> p.threadCount().set(1)));
        pipeline.add(Filters.rotate(angle));
    }
}
