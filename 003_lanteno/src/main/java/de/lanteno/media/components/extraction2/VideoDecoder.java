/*
 * Picks and configures a decoding filter for a video codec. createDecoderFor matches the codec
 * name case-insensitively against the constant names and falls back to FF_VIDEO_DECODER_FILTER
 * when none matches. The chosen constant then builds its filter from the source and target sizes.
 * R3D, NRAW and BRAW also set RGB48LE output and a decode resolution, while ARRIRAW returns its
 * converter without any settings.
 */
package de.lanteno.media.components.extraction2;

import de.lanteno.arriraw.decoder.ArriRawToRgbConverter;
import de.lanteno.braw.decoder.BrawVideoDecoder;
import de.lanteno.ffmpeg.pipeline.HwDecoder;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.pipeline.VideoToolboxDecoder;
import de.lanteno.prores.track.ProResDecodeStage;
import de.lanteno.platform.HardwareSupport;
import de.lanteno.red.decode.RedVideoDecoder;

import jakarta.annotation.Nonnull;

import java.util.Arrays;

public enum VideoDecoder {
    R3D {
        @Override
        Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target) {
            var filter = new RedVideoDecoder();
            filter.getPixelFormat().setValue(PixelFormat.RGB48LE);
            filter.getCpuThreadCount().setValue(1);
            // Chosen from this decoder's own supported resolutions using both the source and
            // target sizes, then stored on the filter.
            var resolution = DecodeResolution.selectFrom(filter.getSupportedResolutions(), source.getWidth(), source.getHeight(), target.getWidth(), target.getHeight());
            filter.getDecodeResolution().setValue(resolution);
            return filter;
        }
    },
    NRAW {
        @Override
        Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target) {
            // Same setup as R3D, except that the decoder is constructed with the true flag.
            var filter = new RedVideoDecoder(true);
            filter.getPixelFormat().setValue(PixelFormat.RGB48LE);
            filter.getCpuThreadCount().setValue(1);
            var resolution = DecodeResolution.selectFrom(filter.getSupportedResolutions(), source.getWidth(), source.getHeight(), target.getWidth(), target.getHeight());
            filter.getDecodeResolution().setValue(resolution);
            return filter;
        }
    },
    PRORES {
        @Override
        Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target) {
            // HardwareSupport decides between VideoToolboxDecoder and ProResDecodeStage. Neither
            // gets a pixel format or decode resolution here, so both sizes go unused.
            var filter = (HardwareSupport.isSupported()) ?
                    new VideoToolboxDecoder() :
                    new ProResDecodeStage();
            filter.getCpuThreadCount().setValue(1);
            return filter;
        }
    },
    BRAW {
        @Override
        Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target) {
            var filter = new BrawVideoDecoder();
            filter.getPixelFormat().setValue(PixelFormat.RGB48LE);
            filter.getCpuThreadCount().setValue(1);
            // Hardware acceleration is switched off and the apply-LUT option on before the
            // resolution is chosen.
            filter.getEnableHardwareAcceleration().setValue(false);
            filter.getApplyLutOption().setValue(true);
            var resolution = DecodeResolution.selectFrom(filter.getSupportedResolutions(), source.getWidth(), source.getHeight(), target.getWidth(), target.getHeight());
            filter.getDecodeResolution().setValue(resolution);
            return filter;
        }
    },
    ARRIRAW {
        @Override
        Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target) {
            // Both sizes are ignored, and unlike the other constants no thread count is set.
            return new ArriRawToRgbConverter();
        }
    },
    FF_VIDEO_DECODER_FILTER {
        @Override
        Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target) {
            var filter = new HwDecoder();
            filter.getCpuThreadCount().setValue(1);
            return filter;
        }
    };

    abstract Filter createDecoder(@Nonnull Dimension2 source, @Nonnull Dimension2 target);

    /**
     * Example: a codec named "prores" selects PRORES, while "h264" matches no constant and gets
     * FF_VIDEO_DECODER_FILTER. Constant names are unique, so findFirst sees at most one match.
     */
    private static VideoDecoder fromName(Codec2 codec) {
        var codecName = codec.getName();
        return Arrays.stream(values())
                .filter(f -> f.name().equalsIgnoreCase(codecName))
                .findFirst()
                .orElse(VideoDecoder.FF_VIDEO_DECODER_FILTER);
    }

    public static Filter createDecoderFor(
            @Nonnull VideoCodec codec,
            @Nonnull Dimension2 source,
            @Nonnull Dimension2 target
    ) {
        // A new filter is built on every call; nothing is cached between calls.
        return fromName(codec).createDecoder(source, target);
    }
}
