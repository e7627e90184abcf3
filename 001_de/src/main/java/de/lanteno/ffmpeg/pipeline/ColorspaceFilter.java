/*
 * Converts video color range, primaries, transfer characteristics, matrix and pixel format with
 * the FFmpeg colorspace filter. The constructor fixes all settings, sets the sink's output pixel
 * format and appends to the graph one filter description built from the name-mapping helpers.
 * buildConfigFromLink and transformStream describe the converted stream: they copy the upstream
 * description and overwrite its color fields with the output values. Any setting without a mapping
 * makes construction fail with IllegalArgumentException.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

public class ColorspaceFilter extends BufferSinkFilter {
    private final ColorRange2 inputRange;
    private final ColorRange2 outputRange;
    private final ColorPrimaries inputPrimaries;
    private final ColorPrimaries outputPrimaries;
    private final ColorSpace inputTrc;
    private final ColorSpace outputTrc;
    private final ColorMatrix inputMatrix;
    private final ColorMatrix outputMatrix;
    private final PixelFormat inputFormat;
    private final PixelFormat outputFormat;

    /**
     * Each range, primaries, transfer, matrix and output format argument must map to a filter
     * name, or the constructor throws before anything is appended to the graph. A null value among
     * them fails in its switch with NullPointerException.
     */
    ColorspaceFilter(ColorRange2 inputRange,
                     ColorRange2 outputRange,
                     ColorPrimaries inputPrimaries,
                     ColorPrimaries outputPrimaries,
                     ColorSpace inputTrc,
                     ColorSpace outputTrc,
                     ColorMatrix inputMatrix,
                     ColorMatrix outputMatrix,
                     PixelFormat inputFormat,
                     PixelFormat outputFormat) {
        this.inputRange = inputRange;
        this.outputRange = outputRange;
        this.inputPrimaries = inputPrimaries;
        this.outputPrimaries = outputPrimaries;
        this.inputTrc = inputTrc;
        this.outputTrc = outputTrc;
        this.inputMatrix = inputMatrix;
        this.outputMatrix = outputMatrix;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;

        // The sink is given the output pixel format, the same one written into the format option
        // of the filter string.
        createSinkFilter().setValue(outputFormat);
        getGraph().append(buildFilterString());
    }

    public boolean accepts(PixelFormat pixelFormat) {
        return false;
    }

    @Override
    protected VideoStream buildConfigFromLink(VideoStream stream) {
        // Starts from the base description of the link and replaces only the five color-related
        // fields; all other fields stay as the base computed them.
        VideoStream s = super.buildConfigFromLink(stream);

        VideoStreamBuilder copy = new VideoStreamBuilder();
        copy.fromVideoStream(s);
        copy.setColorRange(outputRange);
        copy.setColorPrimaries(outputPrimaries);
        copy.setTransferCharacteristics(outputTrc);
        copy.setColorMatrix(outputMatrix);
        copy.setPixelFormat(outputFormat);
        return copy.buildVideoStream();
    }

    /**
     * Example: JPEG to MPEG range, BT_709 for everything else and YUV420P yield
     * colorspace=irange=jpeg:range=mpeg:iprimaries=bt709:primaries=bt709:itrc=bt709:trc=bt709:ispace=bt709:space=bt709:format=yuv420p.
     */
    private String buildFilterString() {
        StringBuilder sb = new StringBuilder("colorspace=");
        sb.append(rangeArguments(inputRange, outputRange)).append(":");
        sb.append(primariesArguments(inputPrimaries, outputPrimaries)).append(":");
        sb.append(trcArguments(inputTrc, outputTrc)).append(":");
        sb.append(matrixArguments(inputMatrix, outputMatrix)).append(":");
        sb.append("format=" + formatName(outputFormat));
        return sb.toString();
    }

    @Override
    protected MediaBuffer wrapFrame(AVFrame frame) {
        return super.wrapFrame(frame);
    }

    /**
     * Input values go to the i-prefixed options and output values to the plain ones; the other
     * argument helpers follow the same pattern.
     */
    private static String rangeArguments(ColorRange2 inputRange, ColorRange2 outputRange) {
        return "irange=" + rangeName(inputRange) + ":range=" + rangeName(outputRange);
    }

    private static String primariesArguments(ColorPrimaries inputPrimaries,
                                             ColorPrimaries outputPrimaries) {
        return "iprimaries=" + primariesName(inputPrimaries)
                + ":primaries=" + primariesName(outputPrimaries);
    }

    private static String trcArguments(ColorSpace inputTrc,
                                       ColorSpace outputTrc) {
        return "itrc=" + trcName(inputTrc) + ":trc=" + trcName(outputTrc);
    }

    private static String matrixArguments(ColorMatrix inputMatrix,
                                          ColorMatrix outputMatrix) {
        return "ispace=" + matrixName(inputMatrix) + ":space=" + matrixName(outputMatrix);
    }

    /**
     * Only the two range values are mapped; any other value throws.
     */
    private static String rangeName(ColorRange2 range) {
        switch (range) {
            case JPEG:
                return "jpeg";
            case MPEG:
                return "mpeg";
            default:
                throw new IllegalArgumentException("Unsupported color range: " + range);
        }
    }

    /**
     * Five primaries are mapped; any other value throws.
     */
    private static String primariesName(ColorPrimaries primaries) {
        switch (primaries) {
            case BT_709:
                return "bt709";
            case SMPTE170M:
                return "smpte170m";
            case BT470BG:
                return "bt470bg";
            case BT470M:
                return "bt470m";
            case BT2020:
                return "bt2020";
            default:
                throw new IllegalArgumentException("Unsupported color primaries: " + primaries);
        }
    }

    /**
     * Eight transfer characteristics are mapped, including separate 10-bit and 12-bit BT.2020
     * curves; any other value throws.
     */
    private static String trcName(ColorSpace trc) {
        switch (trc) {
            case BT_709:
                return "bt709";
            case SMPTE240M:
                return "smpte240m";
            case SMPTE170M:
                return "smpte170m";
            case BT470BG:
                return "bt470bg";
            case BT470M:
                return "bt470m";
            case BT2020_10:
                return "bt2020-10";
            case BT2020_12:
                return "bt2020-12";
            case IEC61966_2_4:
                return "iec61966-2-4";
            default:
                throw new IllegalArgumentException("Unsupported transfer characteristics: " + trc);
        }
    }

    /**
     * Six matrices are mapped. FCC is written as bt470m and BT2020_NON_CONSTANT as bt2020ncl.
     */
    private static String matrixName(ColorMatrix matrix) {
        switch (matrix) {
            case BT_709:
                return "bt709";
            case SMPTE240M:
                return "smpte240m";
            case SMPTE170M:
                return "smpte170m";
            case BT470BG:
                return "bt470bg";
            case FCC:
                return "bt470m";
            case BT2020_NON_CONSTANT:
                return "bt2020ncl";
            default:
                throw new IllegalArgumentException("Unsupported color matrix: " + matrix);
        }
    }

    /**
     * Six planar YUV formats are mapped. The 10-bit little-endian variants are named without an
     * endianness suffix, so YUV420P10LE becomes yuv420p10.
     */
    private static String formatName(PixelFormat format) {
        switch (format) {
            case YUV420P:
                return "yuv420p";
            case YUV420P10LE:
                return "yuv420p10";
            case YUV422P:
                return "yuv422p";
            case YUV422P10LE:
                return "yuv422p10";
            case YUV444P:
                return "yuv444p";
            case YUV444P10LE:
                return "yuv444p10";
            default:
                throw new IllegalArgumentException("Unsupported pixel format: " + format);
        }
    }

    /**
     * Casts to VideoStream, so any other stream type throws ClassCastException.
     */
    @Override
    protected Stream2 transformStream(Stream2 stream) {
        return buildConfigFromLink((VideoStream) stream);
    }
}
