/*
 * Counts per-frame histograms of luma and of red, green and blue values for planar YUV and packed
 * BGRA or RGB24 video, and hands every buffer on unchanged with an extra retain. configure checks
 * the format and chooses the color matrix, ranges, a fixed-point lookup table, the sample bit
 * depth and byte order, and may raise numBinsShift from the depth attribute. process relies on
 * these fields, so configure must run first. Each frame visits every pixelStep-th row and a subset
 * of columns, fills in-range, below-zero and above-maximum bins per channel, stores the resulting
 * Histogram for getHistogram and passes it to the callback if one is set.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.audiomapping.HistogramCallback;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.RangeConversion;
import de.lanteno.media.av.RangeConversion.ChannelRange;
import de.lanteno.media.av.RangeConversion.PixelRange;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Computes luma and RGB histograms of video frames and hands them to an optional callback.
 * Buffers are passed through unchanged.
 */
public class HistogramFilter extends BaseFilter {

    private Logger logger = LoggerFactory.getLogger(HistogramFilter.class);

    /**
     * The switch in process accepts exactly these formats.
     */
    private static final List<PixelFormat> SUPPORTED_FORMATS = Arrays.asList(
            PixelFormat.BGRA,
            PixelFormat.RGB24,
            PixelFormat.YUV420P,
            PixelFormat.YUV422P,
            PixelFormat.YUV422P,
            PixelFormat.YUV444P,
            PixelFormat.YUV422P10LE,
            PixelFormat.YUV444P10LE,
            PixelFormat.YUVA444P10LE);

    /**
     * Lets callers test a format before configuring a filter.
     */
    public static boolean isSupportedFormat(PixelFormat fmt) {
        return SUPPORTED_FORMATS.contains(fmt);
    }

    private final Attribute2<HistogramCallback> callback;
    private final Attribute2<ChannelSelection> channels;
    private final Attribute2<Integer> numBinsShift;
    private final Attribute2<Integer> depth;
    private final Attribute2<Integer> pixelStep;

    /**
     * Holds the latest histogram; getHistogram returns null until a frame has been processed.
     */
    private final AtomicReference<Histogram> histogramRef = new AtomicReference<>();

    /**
     * The 8-bit defaults change only for planar formats with more than one byte per pixel.
     */
    private int bitDepth = 8;
    private int maxValue = 255;
    private ColorMatrix colorModel;
    private int[] lookupTable;
    private double[] lumaWeights;

    private PixelRange colorRange;
    private ChannelRange sampleRange;

    /**
     * readSample uses these shifts to decide which of two bytes becomes the high byte.
     */
    private int firstByteShift;
    private int secondByteShift;

    private VideoStream inputStream;

    public HistogramFilter() {
        callback = AttributeFactory.create("callback", null, false, HistogramCallback.class, this);
        channels = AttributeFactory.create("channels", new ChannelSelection(), true, ChannelSelection.class, this);
        numBinsShift = AttributeFactory.create("numBinsShift", 0, false,Integer.class, this);
        depth = AttributeFactory.create("depth", -1, false,Integer.class, this);
        pixelStep = AttributeFactory.create("pixelStep", 1, false,Integer.class, this);
    }

    @Override
    public StageResult configure(Stream2 stream) {

        // A step below 1 is rejected because the row and column loops in process advance by it.
        Preconditions.checkState(pixelStep.getValue() >= 1, "invalid pixel step");

        Preconditions.checkArgument(stream.getMediaType() == MediaType.VIDEO, "only video stream supported");
        inputStream = (VideoStream) stream;
        PixelFormat fmt = inputStream.getPixelFormat();

        Preconditions.checkArgument(SUPPORTED_FORMATS.contains(fmt), "unsupported pixel format " + fmt);

        colorModel = ColorMatrix.orDefault(inputStream.getColorMatrix());
        if (fmt.isPlanar()) {
            colorRange = PixelRange.fromFormat(fmt, ColorRange2.orDefault(inputStream.getColorRange()));
            // A format averaging 10 bits per pixel gets the 10-bit full range; every other planar
            // format gets the 8-bit one.
            sampleRange = fmt.getAverageBitsPerPixel() == 10 ? ChannelRange.FULL_10 : ChannelRange.FULL_8;

            // Wider samples take the format's average bits as bitDepth, and maxValue 65535 makes
            // readSample combine two bytes.
            if (fmt.getBytesPerPixel() > 1) {
                bitDepth = fmt.getAverageBitsPerPixel();
                maxValue = 65535;
            }
        }
        if (fmt == PixelFormat.BGRA || fmt == PixelFormat.RGB24) {
            colorRange = PixelRange.FULL_8;
            sampleRange = ChannelRange.FULL_8;
        }

        // The lookup table feeds the YUV-to-RGB conversion in process; the first three matrix
        // coefficients weight red, green and blue for packed luma.
        lookupTable = RangeConversion.toFixedPoint(colorModel, colorRange, sampleRange);
        lumaWeights = Arrays.copyOf(colorModel.getCoefficients(), 3);

        // The default depth of -1 leaves the shift unchanged; e.g. bitDepth 10 with depth 8 writes
        // 2 into numBinsShift, giving 256 bins.
        if ((depth.getValue() > -1) && (bitDepth > depth.getValue())) {
            getNumBinsShift().setValue(bitDepth - depth.getValue());
        }

        // The byte order must be little or big endian even for 8-bit formats, or configure throws.
        if (fmt.getByteOrder() == ByteOrder.LITTLE_ENDIAN) {
            firstByteShift = 0;
            secondByteShift = 8;
        } else if (fmt.getByteOrder() == ByteOrder.BIG_ENDIAN) {
            firstByteShift = 8;
            secondByteShift = 0;
        } else {
            throw new IllegalStateException("unsupported byte order " + fmt.getByteOrder());
        }

        return StageResult.of(FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {

        Stopwatch stopwatch = Stopwatch.createStarted();

        FrameParameters params = buffer.getMetadata(FrameParameters.class);
        Stream2 stream = buffer.getMetadata(Stream2.class);

        // binBits is at least 1; e.g. bitDepth 8 with shift 2 gives 6 bits, so each array has 64
        // bins.
        int binsShift = numBinsShift.getValue();
        int binBits = Math.max(1, bitDepth - binsShift);
        int numBinsWitdh = 1 << binBits;

        // Per channel: [0] values in range, [1] below zero, [2] above the maximum value
        int[][] lumaBins = {new int[numBinsWitdh], new int[numBinsWitdh], new int[numBinsWitdh]};
        int[][] redBins = {new int[numBinsWitdh], new int[numBinsWitdh], new int[numBinsWitdh]};
        int[][] greenBins = {new int[numBinsWitdh], new int[numBinsWitdh], new int[numBinsWitdh]};
        int[][] blueBins = {new int[numBinsWitdh], new int[numBinsWitdh], new int[numBinsWitdh]};

        // All four totals end up equal to the count of luma samples binned.
        int totalAllChannelsYUVMode = 0;
        int totalYMode = 0;
        int totalUMode = 0;
        int totalVMode = 0;

        FrameParameters frameParameters = buffer.getMetadata(FrameParameters.class);
        int width = frameParameters.getWidth();
        int height = frameParameters.getHeight();
        PixelFormat fmt = params.getPixelFormat();
        // The byte width comes from the frame's own format, not the configured stream.
        int bpp = fmt.getBytesPerPixel();

        int step = getPixelStep().getValue();

        switch (fmt) {
            case YUV420P:
            case YUV422P:
            case YUV444P:
            case YUV422P10LE:
            case YUV444P10LE:
            case YUVA444P10LE:

                // hs is the horizontal advance per chroma group, e.g. 4:2:0 with step 1 gives 2,
                // and the inner loop reads both luma samples that share one chroma sample.
                int hs = step << fmt.chromaShiftX;

                // U and V are read, and RGB bins filled, only when the channel selection is a
                // color selection.
                boolean yuvMode = getChannels().getValue().isColorSelection();

                ByteBuffer yChannel = buffer.getBuffer(0);
                ByteBuffer uChannel = buffer.getBuffer(1);
                ByteBuffer vChannel = buffer.getBuffer(2);

                int stepY = frameParameters.getStride(0);
                int stepU = frameParameters.getStride(1);
                int stepV = frameParameters.getStride(2);

                // Number of luma samples sharing one chroma sample horizontally
                int uvs = 1 << fmt.chromaShiftX;

                // Each row of width*bpp bytes is copied out; chroma rows are narrower by the
                // chroma shift and are indexed by y >> chromaShiftY, so 4:2:0 luma rows 0 and 1
                // both read chroma row 0.
                byte[] lineY = new byte[width * bpp];
                byte[] lineU = new byte[width * bpp >> fmt.chromaShiftX];
                byte[] lineV = new byte[width * bpp >> fmt.chromaShiftX];

                for (int y = 0; y < height; y += step) {
                    yChannel.position(y * stepY);
                    yChannel.get(lineY);
                    uChannel.position((y >> fmt.chromaShiftY) * stepU);
                    uChannel.get(lineU);
                    vChannel.position((y >> fmt.chromaShiftY) * stepV);
                    vChannel.get(lineV);

                    int[] YUV = new int[3];

                    // i is the luma byte offset and i >> chromaShiftX the matching chroma offset,
                    // e.g. x=4, bpp=1 and shift 1 read luma byte 4 and chroma byte 2.
                    for (int x = 0; x < width; x += hs) {
                        int i = x * bpp;

                        int U = 0;
                        int V = 0;

                        if (yuvMode) {
                            U = readSample(lineU, i >> fmt.chromaShiftX);
                            V = readSample(lineV, i >> fmt.chromaShiftX);
                        }

                        for (int sample = 0; sample < uvs; sample++) {
                            int Y = readSample(lineY, i + sample * bpp);
                            lumaBins[0][Y >> binsShift]++;

                            if (yuvMode) {
                                // The converted red, green and blue values go through
                                // accumulateBin, which sorts out-of-range results into the below
                                // and above arrays.
                                RangeConversion.applyRangeConversion(Y, U, V, YUV, lookupTable, colorRange, sampleRange);
                                accumulateBin(YUV[0], redBins, binsShift);
                                accumulateBin(YUV[1], greenBins, binsShift);
                                accumulateBin(YUV[2], blueBins, binsShift);
                            }

                            totalYMode++;
                        }

                        totalAllChannelsYUVMode = totalYMode;
                        totalVMode = totalYMode;
                        totalUMode = totalYMode;
                    }
                }

                // Rewinding puts the plane positions back to 0 after the row reads moved them.
                yChannel.rewind();
                uChannel.rewind();
                vChannel.rewind();

                break;

            case BGRA:
            case RGB24:

                ByteBuffer packed = buffer.getBuffer(0);

                int stride = frameParameters.getStride(0);
                // len covers the pixel bytes of one row while rows are read at stride offsets;
                // hstep skips step pixels.
                int len = width * fmt.getComponentCount();
                byte[] line = new byte[stride];

                int hstep = step * fmt.getComponentCount();

                for (int y = 0; y < height; y += step) {
                    packed.position(y * line.length);
                    packed.get(line);

                    for (int i = 0; i < len; i += hstep) {

                        // c1 is blue and c3 is red in both layouts: BGRA keeps blue at byte 0,
                        // RGB24 at byte 2.
                        int c1 = line[fmt == PixelFormat.RGB24 ? i+2 : i] & 0xFF;
                        int c2 = line[i+1] & 0xFF;
                        int c3 = line[fmt == PixelFormat.RGB24 ? i : i+2] & 0xFF;

                        // Luma is the weighted sum red*w0 + green*w1 + blue*w2, rounded in
                        // accumulateBin.
                        accumulateBin((lumaWeights[0] * c3) + (lumaWeights[1] * c2) + (lumaWeights[2] * c1), lumaBins, binsShift);

                        blueBins[0][c1 >> binsShift]++;
                        greenBins[0][c2 >> binsShift]++;
                        redBins[0][c3 >> binsShift]++;

                        totalYMode++;
                    }
                }

                totalAllChannelsYUVMode = totalYMode;
                totalVMode = totalYMode;
                totalUMode = totalYMode;

                packed.rewind();

            break;
            default:
                throw new IllegalStateException("unsupported pix fmt " + fmt);
        }

        // The list order is luma, red, green, blue.
        List<int[][]> binsPerChannel = collectBins(lumaBins, redBins, greenBins, blueBins);

        // The totals are passed in the order all channels, Y, U, V.
        Histogram histogram = new Histogram(
                binsPerChannel,
                channels.getValue(),
                binBits,
                new int[] {totalAllChannelsYUVMode, totalYMode, totalUMode, totalVMode},
                colorRange);

        histogramRef.set(histogram);

        logger.debug(MarkerFactory.getMarker("performance"), "Computing histogram took {}", stopwatch);

        // The callback runs on the thread calling process, after the histogram is stored.
        if (callback.getValue() != null) {
            callback.getValue().process(histogram);
        }

        // Passthrough
        buffer.retain();
        return buffer;
    }

    /**
     * Negative values are rounded by magnitude into array 1, e.g. -3.2 becomes bin 3 before
     * shifting. Values above 2^bitDepth-1 go to array 2 by their excess, e.g. 260.4 at 8 bits
     * becomes 260 and lands in bin 5. All other values are rounded into array 0.
     */
    private void accumulateBin(double value, int[][] binsMode, int shiftBack) {
        if (value < 0) {
            binsMode[1][((int)(0.5 - value)) >> shiftBack]++;
        } else {
            int rangeBits = (1 << bitDepth) - 1;
            int intValue = (int) (value + 0.5);
            if (intValue > rangeBits) {
                binsMode[2][(intValue - rangeBits) >> shiftBack]++;
            } else {
                binsMode[0][intValue >> shiftBack]++;
            }
        }
    }

    // Reads a single byte sample or, for deeper formats, a two byte word in the configured byte order
    private int readSample(byte[] line, int offset) {
        // For two-byte samples in little-endian order the first byte is low, e.g. 0xFF 0x03 reads
        // as 1023; single-byte samples are masked to 0..255.
        if (maxValue > 255) {
            return (((line[offset] & 0xFF) << firstByteShift) | (line[offset + 1] & 0xFF) << secondByteShift) & maxValue;
        }
        return line[offset] & maxValue;
    }

    /**
     * Adding at indexes 0 to 3 in turn is the same as appending, keeping the order luma, red,
     * green, blue.
     */
    private List<int[][]> collectBins(int[][] bins1, int[][] bins2, int[][] bins3, int[][] bins4) {
        int components = 4;
        List<int[][]> result = new ArrayList<>(components);
        result.add(0, bins1);
        result.add(1, bins2);
        result.add(2, bins3);
        result.add(3, bins4);
        return result;
    }

    public Attribute2<HistogramCallback> getCallback() {
        return callback;
    }

    public Attribute2<ChannelSelection> getChannels() {
        return channels;
    }

    /**
     * Shift applied to sample values before binning, used to reduce the number of histogram bins.
     *
     * @return num bins shift
     */
    public Attribute2<Integer> getNumBinsShift() {
        return numBinsShift;
    }

    public Attribute2<Integer> getDepth() {
        return depth;
    }

    public Attribute2<Integer> getPixelStep() {
        return pixelStep;
    }

    public Histogram getHistogram() {
        return histogramRef.get();
    }
}
