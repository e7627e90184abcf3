/*
 * Builds per-frame histograms of luma and, when the channel set allows, red, green and blue values
 * from planar YUV or packed RGB video frames. configure must run before process2: it checks the
 * track and sets the range conversion table, luma coefficients, sample bit depth and byte order
 * that process2 uses for every frame. process2 walks the frame row by row with an optional pixel
 * step and fills three bin arrays per channel (in range, below zero, above maximum). It wraps them
 * in a Histogram, stores it for getHistogram and passes it to the listener. Histogram,
 * Distribution and Signature turn those bins into sparse index/value entries, which the Distance
 * implementations compare after align has merged two signatures onto shared indices.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.Pair;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.RangeConversion;
import de.lanteno.media.av.RangeConversion.ChannelRange;
import de.lanteno.media.av.RangeConversion.PixelRange;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class SceneAnalyzer extends BaseFilter {

  /**
   * Receives each Histogram right after process2 builds it, on the thread that called process2.
   */
  public interface HistogramListener {

    void process(Histogram histogram);
  }

  private Logger logger = LoggerFactory.getLogger(SceneAnalyzer.class);


  /**
   * Formats accepted by configure and isSupported; process2 has a switch branch for every entry
   * listed here.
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
   * Optional listener; while it is null, process2 only stores the histogram.
   */
  private final Attribute2<HistogramListener> callback;

  public static boolean isSupported(PixelFormat pixelFormat) {
    return SUPPORTED_FORMATS.contains(pixelFormat);
  }

  /**
   * Decides only whether process2 computes R, G and B at all, and is handed to each Histogram it
   * builds.
   */
  private final Attribute2<Histogram.ChannelSet> channels;

  /**
   * Right shift applied to each sample before binning. The bin count per channel is 2^(bitDepth -
   * shift), and never fewer than 2. configure may overwrite this attribute from depth.
   */
  private final Attribute2<Integer> numBinsShift;

  /**
   * Target bit depth for the bins. -1 leaves numBinsShift untouched; a value below the sample bit
   * depth makes configure set numBinsShift to the difference.
   */
  private final Attribute2<Integer> depth;

  /**
   * Sampling stride in pixels along both axes; configure rejects values below 1.
   */
  private final Attribute2<Integer> pixelStep;

  /**
   * Latest histogram, held in an AtomicReference so getHistogram can read it from another thread
   * while process2 replaces it.
   */
  private final AtomicReference<Histogram> histogram = new AtomicReference<>();

  /**
   * Bits per sample. Stays 8 unless configure sees a planar format with more than one byte per
   * sample. accumulate also uses it as the upper bound for its outlier test.
   */
  private int bitDepth = 8;

  /**
   * Mask applied by readSample; a value above 255 switches readSample to two-byte samples.
   */
  private int maxValue = 255;

  private ColorMatrix matrix;

  /**
   * Fixed-point table built by RangeConversion.toFixedPoint and passed to applyRangeConversion for
   * each planar pixel.
   */
  private int[] lut;

  /**
   * Weights from the color matrix; process2 uses the first three as R, G and B weights for luma of
   * packed formats.
   */
  private double[] coefficients;

  private PixelRange colorMatrix;

  private ChannelRange precision;

  /**
   * Shifts for the first and second byte of a two-byte sample, chosen in configure from the
   * format's byte order.
   */
  private int highShift;

  private int lowShift;

  private VideoTrack videoStream;

  public SceneAnalyzer() {
    callback = Attributes2.create("callback", null, false, HistogramListener.class, this);
    channels = Attributes2.create("channels", new Histogram.ChannelSet(), true, Histogram.ChannelSet.class, this);
    numBinsShift = Attributes2.create("numBinsShift", 0, false, Integer.class, this);
    // -1 means configure leaves numBinsShift as set.
    depth = Attributes2.create("depth", -1, false, Integer.class, this);
    pixelStep = Attributes2.create("pixelStep", 1, false, Integer.class, this);

  }

  @Override
  public FrameFilter.Decision configure(Track stream) {

    // Checked here as well, so that process2 never loops with a step of zero, which would not
    // advance y or x.
    Preconditions.checkState(this.pixelStep.getValue() >= 1, "invalid pixel step");

    Preconditions.checkArgument(stream.getMediaType() == MediaType.VIDEO, "only video stream supported");

    // The cast relies on the media type check just above.
    videoStream = (VideoTrack) stream;

    PixelFormat pixelFormat = videoStream.getPixelFormat();
    Preconditions.checkArgument(SUPPORTED_FORMATS.contains(pixelFormat), "unsupported pixel format " + pixelFormat);

    matrix = ColorMatrix.orDefault(videoStream.getColorSpaceInfo());

    if (pixelFormat.isPlanar()) {

      // Planar formats take their input range from the format and the track's color range. Output
      // precision is full range, at 10 bits when the average bits per pixel is 10 and otherwise at
      // 8.
      colorMatrix = PixelRange.fromFormat(pixelFormat, videoStream.getColorRange());
      if (pixelFormat.getAverageBitsPerPixel() == 10) {
        precision = RangeConversion.ChannelRange.FULL_10;
      } else {
        precision = RangeConversion.ChannelRange.FULL_8;
      }
      // Samples wider than one byte switch readSample to two-byte reads. maxValue 65535 is the
      // mask for those reads, and bitDepth takes the format's average bits per pixel.
      if (pixelFormat.getBytesPerPixel() > 1) {
        this.bitDepth = pixelFormat.getAverageBitsPerPixel();
        this.maxValue = 65535;
      }
    }

    // Packed RGB uses full-range 8-bit for both input and output.
    if (pixelFormat == PixelFormat.BGRA || pixelFormat == PixelFormat.RGB24) {
      this.colorMatrix = PixelRange.FULL_8;
      this.precision = RangeConversion.ChannelRange.FULL_8;
    }

    // Must run after colorMatrix and precision are set, since both feed the table.
    this.lut = RangeConversion.toFixedPoint(matrix, colorMatrix, precision);
    this.coefficients = matrix.getCoefficients();

    // Example: a bitDepth of 10 with depth 8 gives shift 2, so 1024 sample values fall into 256
    // bins. A depth at or above bitDepth leaves the attribute as it was.
    if (depth.getValue() > -1 && bitDepth > depth.getValue()) {
      int shift = bitDepth - depth.getValue();
      getNumBinsShift().setValue(shift);
    }

    // For little-endian formats the first byte of a sample is the low byte, so readSample combines
    // bytes 0x34, 0x02 into 0x0234 = 564. Any other byte order, null included, makes configure
    // throw.
    if (pixelFormat.getByteOrder() == ByteOrder.LITTLE_ENDIAN) {
      highShift = 0;
      lowShift = 8;
    } else

    if (pixelFormat.getByteOrder() == ByteOrder.BIG_ENDIAN) {
      highShift = 8;
      lowShift = 0;
    } else {
      throw new IllegalStateException("unsupported byte order " + pixelFormat.getByteOrder());
    }

    return FrameFilter.Decision.of(FrameFilter.Action.APPLY);
  }

  @Override
  public MediaBuffer process2(MediaBuffer frame) {

    // Times the whole histogram pass; the result is logged at debug level under a performance
    // marker.
    Stopwatch stopwatch = Stopwatch.createStarted();

    final Frame streamFrame = frame.getExtension(Frame.class);
    Track stream1 = frame.getMetadata(Track.class);

    // Read once per frame, and every bin index below uses this copy. Example: bitDepth 8 with
    // shift 2 gives 6 bits and 64 bins; a shift of 8 or more still leaves 2 bins.
    final int numBinsShift = this.numBinsShift.getValue();
    final int numBits = Math.max(1, bitDepth - numBinsShift);
    final int numBins = (1 << numBits);

    // per channel: [0] in-range bins, [1] values below zero, [2] values above the maximum
    int[][] yBins = {new int[numBins], new int[numBins], new int[numBins]};
    int[][] rBins = {new int[numBins], new int[numBins], new int[numBins]};
    int[][] gBins = {new int[numBins], new int[numBins], new int[numBins]};
    int[][] bBins = {new int[numBins], new int[numBins], new int[numBins]};

    // R, G and B take the luma count at the end of each row, because every visited pixel counts
    // for all four channels even when only luma is binned.
    int numY = 0;
    int numR = 0;
    int numG = 0;
    int numB = 0;

    Frame extension = frame.getExtension(Frame.class);

    int width = extension.getWidth();
    int height = extension.getHeight();

    PixelFormat pixelFormat = streamFrame.getPixelFormat();

    int bytesPerPixel = pixelFormat.getBytesPerPixel();
    int pixelStep = getPixelStep().getValue();

    switch (pixelFormat) {
      case YUV420P:
      case YUV422P:
      case YUV444P:
      case YUV422P10LE:
      case YUV444P10LE:
      case YUVA444P10LE: {

        // x advances by the pixel step times the horizontal chroma factor, and the inner loop then
        // reads replicateChroma consecutive luma samples that share one chroma pair. Example: with
        // chromaShiftX 1 and pixelStep 1, x goes 0, 2, 4 and each step bins two luma values.
        int horizontalStep = pixelStep << pixelFormat.chromaShiftX;
        // When only Y is requested, chroma is not read, no RGB conversion happens, and the R, G
        // and B bins stay zero.
        boolean channelsUnrestricted = this.channels.getValue().isUnrestricted();

        ByteBuffer data0 = frame.getBuffer(0);
        ByteBuffer data1 = frame.getBuffer(1);
        ByteBuffer data2 = frame.getBuffer(2);

        int lineSize0 = extension.getStride(0);
        int lineSize1 = extension.getStride(1);
        int lineSize2 = extension.getStride(2);

        int replicateChroma = 1 << pixelFormat.chromaShiftX;

        // One row per plane is copied into these arrays; chroma rows are narrower by the
        // horizontal chroma shift.
        byte[] line0 = new byte[width * bytesPerPixel];
        byte[] line1 = new byte[(width * bytesPerPixel) >> pixelFormat.chromaShiftX];
        byte[] line2 = new byte[(width * bytesPerPixel) >> pixelFormat.chromaShiftX];

        for (int y = 0; y < height; y += pixelStep) {
          // Rows are addressed by stride, which may exceed the bytes actually copied for the
          // visible width.
          data0.position(y * lineSize0);
          data0.get(line0);

          // Vertical subsampling maps row y to chroma row y >> chromaShiftY; with a shift of 1,
          // luma rows 4 and 5 both read chroma row 2.
          data1.position((y >> pixelFormat.chromaShiftY) * lineSize1);
          data1.get(line1);

          data2.position((y >> pixelFormat.chromaShiftY) * lineSize2);
          data2.get(line2);

          // Reused across the row as the output array of applyRangeConversion.
          int[] rgb = new int[3];

          for (int x = 0; x < width; x += horizontalStep) {

            // Byte offset of the luma sample. Shifting it by chromaShiftX gives the byte offset of
            // the matching chroma sample, also for two-byte samples, because x is a multiple of
            // the chroma factor.
            int i = x * bytesPerPixel;

            int cb = 0;
            int cr = 0;

            if (channelsUnrestricted) {
              cb = readSample(line1, i >> pixelFormat.chromaShiftX);
              cr = readSample(line2, i >> pixelFormat.chromaShiftX);
            }

            for (int h = 0; h < replicateChroma; h++) {
              int sampleIndex = i + h * bytesPerPixel;
              int Y = readSample(line0, sampleIndex);
              // Luma goes straight into the in-range bins, without the outlier test that
              // accumulate applies.
              int y1 = Y >> numBinsShift;
              yBins[0][y1]++;

              if (channelsUnrestricted) {

                // Converts one Y, Cb, Cr triple to RGB at the precision chosen by configure.
                // accumulate then sorts each component into in-range, below-zero or above-maximum
                // bins.
                RangeConversion.applyRangeConversion(Y, cb, cr, rgb, lut, colorMatrix, precision);

                accumulate(rgb[0], rBins, numBinsShift);
                accumulate(rgb[1], gBins, numBinsShift);
                accumulate(rgb[2], bBins, numBinsShift);
              }

              numY++;
            }
            numR = numY;
            numG = numY;
            numB = numY;
          }
        }

        // Resets each buffer's position to zero after the reads moved it.
        data0.rewind();
        data1.rewind();
        data2.rewind();
      }
      break;

      case BGRA:
      case RGB24: {
        ByteBuffer data0 = frame.getBuffer(0);
        int lineSize0 = extension.getStride(0);

        // Bytes of visible pixels per row. line holds a full stride, so positioning by its length
        // lands on row starts.
        int lineSize = width * pixelFormat.getComponentCount();
        byte[] line = new byte[lineSize0];
        // BGRA pixels start with B, G, R and RGB24 pixels with R, G, B.
        int blueOffset = pixelFormat == PixelFormat.RGB24 ? 2 : 0;
        int redOffset = pixelFormat == PixelFormat.RGB24 ? 0 : 2;

        for (int y = 0; y < height; y += pixelStep) {
          data0.position(y * line.length);
          data0.get(line);

          // Example: RGB24 with pixelStep 2 moves x by 6 bytes, visiting every second pixel.
          for (int x = 0; x < lineSize; x += pixelStep * pixelFormat.getComponentCount()) {

            int B = line[x + blueOffset] & 0xff;
            int G = line[x + 1] & 0xff;
            int R = line[x + redOffset] & 0xff;

            // Luma is a weighted sum of the 8-bit components, rounded and range-checked in
            // accumulate.
            double Y = coefficients[0] * R + coefficients[1] * G + coefficients[2] * B;

            accumulate(Y, yBins, numBinsShift);

            // The components are 0..255 and go directly into the in-range bins.
            bBins[0][B >> numBinsShift]++;
            gBins[0][G >> numBinsShift]++;
            rBins[0][R >> numBinsShift]++;

            numY++;
          }
          numR = numY;
          numG = numY;
          numB = numY;
        }
        data0.rewind();
      }
      break;

      default: {
        throw new IllegalStateException("unsupported pix fmt " + pixelFormat);
      }
    }


    // List order Y, R, G, B matches the Channel2 ordinals that Histogram uses for lookups, as does
    // the counts array below.
    List<int[][]> bins = collectBins(yBins, rBins, gBins, bBins);

    Histogram histogram = new Histogram(bins, channels.getValue(), numBits, new int[] { numY, numR, numG, numB }, colorMatrix);
    // Because the result is published before the callback runs, getHistogram already returns this
    // frame's result while the listener is running.
    this.histogram.set(histogram);

    logger.debug(MarkerFactory.getMarker("performance"), "Computing histogram took {}", stopwatch);

    if (this.callback.getValue() != null) {
      this.callback.getValue().process(histogram);
    }

    frame.release();

    return frame;
  }

  /**
   * Rounds to the nearest integer and bins by magnitude. Negative values go to bins[1] by their
   * distance below zero, values above (1 << bitDepth) - 1 go to bins[2] by their excess, and the
   * rest go to bins[0]. Example with bitDepth 8 and shift 2: 200.4 rounds to 200, bin 50; -3.7
   * gives 4, below-bin 1; 260.6 rounds to 261, excess 6, above-bin 1.
   */
  private void accumulate(double value, int[][] bins, int shift) {
    if (value < 0.) {
      int y1 = (int) (0.5 - value);
      bins[1][y1 >> shift]++;
      return;
    }

    int maxAllowed = (1 << bitDepth) - 1;
    int y1 = (int) (value + 0.5);
    if (y1 > maxAllowed) {
      int y2 = y1 - maxAllowed;
      bins[2][y2 >> shift]++;
      return;
    }

    bins[0][y1 >> shift]++;
  }

  /**
   * Reads one sample at a byte offset. When maxValue is 255 it reads one byte; otherwise it joins
   * two bytes using the shifts configure chose and masks the result to 16 bits.
   */
  private int readSample(byte[] line, int index) {

    if (this.maxValue > 255) {
      return (((line[index] & 0xff) << this.highShift) | ((line[index + 1] & 0xff) << this.lowShift)) & this.maxValue;
    } else {
      return line[index] & this.maxValue;
    }
  }

  /**
   * Positions 0 to 3 match Channel2.Y, R, G and B.
   */
  private List<int[][]> collectBins(int[][] yBins, int[][] rBins, int[][] gBins, int[][] bBins) {
    List<int[][]> bins = new ArrayList<int[][]>(4);
    bins.add(0, yBins);
    bins.add(1, rBins);
    bins.add(2, gBins);
    bins.add(3, bBins);
    return bins;
  }

  public Attribute2<HistogramListener> getCallback() {
    return callback;
  }

  public Attribute2<Histogram.ChannelSet> getChannels() {
    return channels;
  }

  /**
   * configure writes this attribute itself when depth is set.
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

  /**
   * Null until the first process2 call has finished building a histogram.
   */
  public Histogram getHistogram() {
    return histogram.get();
  }

  /**
   * One frame's bins per channel, each as in-range, below-zero and above-maximum arrays of equal
   * length, together with the number of pixels visited.
   */
  public static class Histogram {

    private final List<int[][]> bins;

    private final int[] counts;

    private final PixelRange colorMatrix;

    public enum Channel2 {
      Y, R, G, B
    }

    public static class ChannelSet {

      /**
       * Copy-on-write: each change builds a new ImmutableList and swaps it in, so readers get
       * either the old list or the new one.
       */
      private AtomicReference<ImmutableList<Channel2>> list = new AtomicReference<>();

      public ChannelSet() {
        this.list.set(ImmutableList.of());
      }

      public ImmutableList<Channel2> getChannels() {
        return this.list.get();
      }

      /**
       * Duplicates are kept, and removeChannel drops only the first occurrence.
       */
      public void addChannel(Channel2 channel) {
        List<Channel2> channels = new ArrayList<>(this.list.get());
        channels.add(channel);
        this.list.set(ImmutableList.copyOf(channels));
      }

      public void removeChannel(Channel2 channel) {
        List<Channel2> channels = new ArrayList<>(this.list.get());
        channels.remove(channel);
        this.list.set(ImmutableList.copyOf(channels));
      }

      /**
       * Returns false only when the list is non-empty and holds nothing but Y, which process2
       * treats as luma-only.
       */
      public boolean isUnrestricted() {
        ImmutableList<Channel2> channels = this.list.get();
        // empty means all channels are accepted
        return channels.isEmpty() ||
            channels.contains(Channel2.R) ||
            channels.contains(Channel2.G) ||
            channels.contains(Channel2.B);
      }
    }

    /**
     * Cache for getMaxValue, one slot per channel; Integer.MIN_VALUE marks a slot not yet
     * computed.
     */
    private int[] maxCache = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};


    private final ChannelSet channelSet;

    private int bits;

    Histogram(List<int[][]> bins,
              ChannelSet channelSet,
              int bits,
              int[] counts,
              PixelRange colorMatrix) {
      this.bins = bins;
      this.channelSet = channelSet;
      this.bits = bits;
      this.counts = counts;
      this.colorMatrix = colorMatrix;
    }

    public ChannelSet getChannelSet() {
      return channelSet;
    }

    /**
     * Pixels visited for the channel, looked up by ordinal in the Y, R, G, B counts array.
     */
    public int getCount(Channel2 channel) {
      return this.counts[channel.ordinal()];
    }

    public int getBits() {
      return bits;
    }

    /**
     * Sums all four channel counts, so with equal counts the result is four times the number of
     * visited pixels.
     */
    public int getTotalCount() {
      int sum = 0;
      for (int c : this.counts) {
        sum += c;
      }
      return sum;
    }

    public PixelRange getColorMatrix() {
      return colorMatrix;
    }

    /**
     * Concatenates the below-zero, in-range and above-maximum bins into one array three times the
     * bin count. Example with 4 bins: positions 0..3 are below-zero bins by magnitude, 4..7 are in
     * range, and 8..11 are above the maximum.
     */
    public int[] getBins(Channel2 channel) {
      int[][] histogram = this.bins.get(channel.ordinal());

      int[] result = new int[histogram[0].length + histogram[1].length + histogram[2].length];
      System.arraycopy(histogram[1], 0, result, 0, histogram[1].length);
      System.arraycopy(histogram[0], 0, result, histogram[1].length, histogram[0].length);
      System.arraycopy(histogram[2], 0, result, histogram[1].length + histogram[0].length, histogram[2].length);
      return result;
    }

    /**
     * Returns the in-range bins, with every below-zero count added to the first bin and every
     * above-maximum count added to the last. The values stay per-bin counts.
     */
    public int[] getCumulative(Channel2 channel) {
      int[][] binsAndOutliers = this.bins.get(channel.ordinal());
      int[] binsOnly = java.util.Arrays.copyOf(binsAndOutliers[0], binsAndOutliers[0].length);
      for (int i = 0; i < binsAndOutliers[1].length; i++) {
        binsOnly[0] += binsAndOutliers[1][i];
      }
      for (int i = 0; i < binsAndOutliers[2].length; i++) {
        binsOnly[binsOnly.length - 1] += binsAndOutliers[2][i];
      }
      return binsOnly;
    }

    /**
     * Totals of the two outlier arrays, returned as (below, above).
     */
    public Pair<Integer, Integer> getOutOfRangeCounts(Channel2 channel) {
      int below = 0;
      int above = 0;
      int[][] binsAndOutliers = this.bins.get(channel.ordinal());
      for (int i = 0; i < binsAndOutliers[1].length; i++) {
        below += binsAndOutliers[1][i];
      }
      for (int i = 0; i < binsAndOutliers[2].length; i++) {
        above += binsAndOutliers[2][i];
      }

      return Pair.of(below, above);
    }

    /**
     * Largest single bin across all three arrays, computed on the first request and cached per
     * channel.
     */
    public int getMaxValue(Channel2 channel) {
      int index = channel.ordinal();
      if (this.maxCache[index] == Integer.MIN_VALUE) {
        int max = Integer.MIN_VALUE;
        for (int val : this.bins.get(index)[0]) {
          max = Math.max(val, max);
        }
        for (int val : this.bins.get(index)[1]) {
          max = Math.max(val, max);
        }
        for (int val : this.bins.get(index)[2]) {
          max = Math.max(val, max);
        }

        this.maxCache[index] = max;
      }

      return this.maxCache[index];
    }

    /**
     * Entry values are the raw counts.
     */
    public Signature toSignature(Channel2 channel) {
      return new Signature(this.bins.get(channel.ordinal()), channel);
    }

    /**
     * Divides each bin by the channel's visit count, so all three arrays together sum to 1 when
     * every visit landed in a bin. A count of zero yields NaN for every bin.
     */
    public Distribution getDistribution(Channel2 channel) {
      int[][] histogram = this.bins.get(channel.ordinal());
      double[][] probabilities = {
          new double[histogram[0].length], new double[histogram[1].length], new double[histogram[2].length]};
      for (int i = 0; i < histogram.length; i++) {
        for (int j = 0; j < histogram[i].length; j++) {
          probabilities[i][j] = histogram[i][j] / (double) this.getCount(channel);
        }
      }
      return new Distribution(probabilities, channel);
    }
  }

  /**
   * Per-bin probabilities in the same three-array layout as Histogram bins.
   */
  public static class Distribution {

    private final double[][] values;

    private final Histogram.Channel2 channel;

    public Distribution(double[][] values, Histogram.Channel2 channel) {
      this.values = values;
      this.channel = channel;
    }

    public Signature toSignature() {
      return new Signature(this.values, this.channel);
    }
  }

  /**
   * Sparse form of one channel's bins. Only nonzero bins become entries, ordered on one index
   * axis: below-zero bins are negative, in-range bins run 0..n-1, and above-maximum bins continue
   * from n.
   */
  public static class Signature {

    private final Histogram.Channel2 channel;

    final Entry[] entries;

    private final int numBins;

    /**
     * Takes prepared entries as they are; normalize and align build signatures this way.
     */
    Signature(Entry[] entries, Histogram.Channel2 channel, int numBins) {
      this.entries = entries;
      this.channel = channel;
      this.numBins = numBins;
    }

    /**
     * numBins comes from the length of the below-zero array, which equals the in-range length for
     * arrays built from a Histogram.
     */
    Signature(double[][] values, Histogram.Channel2 channel) {
      this(values, channel, values[1].length);
    }

    public int getNumBins() {
      return numBins;
    }

    /**
     * Below-zero bins are walked from the largest magnitude down, so their negated indices come
     * out ascending. The next two loops continue that ascending order, which align depends on.
     * Example with 4 bins: below-bin 3 becomes index -3, and above-bin 1 becomes index 5.
     */
    private Signature(double[][] values, Histogram.Channel2 channel, int numBins) {
      this.numBins = numBins;
      this.channel = channel;

      List<Entry> entries = new LinkedList<>();

      for (int i = values[1].length - 1; i >= 0; i--) {
        if (values[1][i] != 0.) {
          entries.add(new Entry(-i, values[1][i]));
        }
      }

      for (int i = 0; i < values[0].length; i++) {
        if (values[0][i] != 0.) {
          entries.add(new Entry(i, values[0][i]));
        }
      }

      for (int i = 0; i < values[2].length; i++) {
        if (values[2][i] != 0.) {
          entries.add(new Entry(i + values[0].length, values[2][i]));
        }
      }

      this.entries = entries.toArray(new Entry[entries.size()]);
    }

    /**
     * Same ordering as the probability constructor, with raw counts as values.
     */
    Signature(int[][] bins, Histogram.Channel2 channel) {
      this.numBins = bins[1].length;
      this.channel = channel;

      List<Entry> entries = new LinkedList<>();

      for (int i = bins[1].length - 1; i >= 0; i--) {
        if (bins[1][i] != 0) {
          entries.add(new Entry(-i, bins[1][i]));
        }
      }

      for (int i = 0; i < bins[0].length; i++) {
        if (bins[0][i] != 0) {
          entries.add(new Entry(i, bins[0][i]));
        }
      }

      for (int i = 0; i < bins[2].length; i++) {
        if (bins[2][i] != 0) {
          entries.add(new Entry(i + bins[0].length, bins[2][i]));
        }
      }

      this.entries = entries.toArray(new Entry[entries.size()]);
    }


    /**
     * Same ordering, with each count divided by divisor as a double; a divisor of zero gives
     * infinite values.
     */
    Signature(int[][] bins, Histogram.Channel2 channel, int divisor) {
      this.numBins = bins[1].length;
      this.channel = channel;

      List<Entry> entries = new LinkedList<>();

      for (int i = bins[1].length - 1; i >= 0; i--) {
        if (bins[1][i] != 0) {
          entries.add(new Entry(-i, bins[1][i] / ((double) divisor)));
        }
      }

      for (int i = 0; i < bins[0].length; i++) {
        if (bins[0][i] != 0) {
          entries.add(new Entry(i, bins[0][i] / ((double) divisor)));
        }
      }

      for (int i = 0; i < bins[2].length; i++) {
        if (bins[2][i] != 0) {
          entries.add(new Entry(i + bins[0].length, bins[2][i] / ((double) divisor)));
        }
      }

      this.entries = entries.toArray(new Entry[entries.size()]);
    }


    /**
     * Divides every value by the integer part of the sum when that part exceeds 1 and returns a
     * new signature; otherwise it returns this unchanged. Example: values 3 and 5 sum to 8 and
     * become 0.375 and 0.625. A sum of 1.9 is left as it is, and a sum of 2.5 is divided by 2.
     */
    public Signature normalize() {
      double sum = 0;
      for (Entry entry : this.entries) {
        sum += entry.value;
      }

      if ((int)sum > 1) {

        Entry[] entries = new Entry[this.entries.length];
        for (int i = 0; i < this.entries.length; i++) {
          entries[i] = new Entry(this.entries[i].index, this.entries[i].value / (int)sum);
        }

        return new Signature(entries, this.channel, this.numBins);
      } else {
        return this;
      }
    }

    @Override
    public String toString() {
      return "Signature{" +
          "channel=" + channel +
          ", entries=" + Arrays.toString(entries) +
          ", numBins=" + numBins +
          '}';
    }

    /**
     * One nonzero bin: its position on the signature's index axis and its count or probability.
     */
    public static class Entry {

      private final int index;

      private final double value;

      public Entry(int index, double value) {
        this.index = index;
        this.value = value;
      }

      /**
       * Requires the same index and values equal under Double.compare, which treats NaN as equal
       * to NaN and 0.0 as different from -0.0.
       */
      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Entry entry = (Entry) o;

        if (index != entry.index) return false;
        if (Double.compare(entry.value, value) != 0) return false;

        return true;
      }

      /**
       * Combines the index with the folded bits of the value, consistent with equals.
       */
      @Override
      public int hashCode() {
        int result;
        long temp;
        result = index;
        temp = Double.doubleToLongBits(value);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
      }

      @Override
      public String toString() {
        return "Entry{" +
            "index=" + index +
            ", value=" + value +
            '}';
      }
    }

    /**
     * Delegates to the strategy; each Distance defined here aligns the two signatures first.
     */
    public double distanceTo(Signature other, Distance distance) {
      return distance.compute(this, other);
    }

    public static abstract class Distance {

      /**
       * Sum of absolute differences at each aligned index; an index present in only one signature
       * contributes its full value.
       */
      public static Distance L1 = new Distance() {

        @Override
        double compute(Signature left, Signature right) {

          Pair<Signature, Signature> signaturePair = Signature.align(left, right);

          double sum = 0;

          for (int i = 0; i < signaturePair.first.entries.length; i++) {
            sum += Math.abs(signaturePair.first.entries[i].value - signaturePair.second.entries[i].value);
          }

          return sum;
        }
      };

      /**
       * One-dimensional earth mover's distance. delta carries the running surplus of left over
       * right, and each step pays that surplus times the index gap to the next entry. Example:
       * left 1 at index 0 and right 1 at index 2 give delta 1 after the first entry, so work is 1
       * * 2 = 2.
       */
      public static Distance EMD = new Distance() {

        @Override
        double compute(Signature left, Signature right) {

          Pair<Signature, Signature> signaturePair = Signature.align(left, right);

          double work = 0;
          Entry[] d1 = signaturePair.first.entries;
          Entry[] d2 = signaturePair.second.entries;
          double delta = 0;

          for (int i = 0; i < d1.length - 1; i++) {
            delta += d1[i].value - d2[i].value;
            work += Math.abs(delta) * (d1[i + 1].index - d1[i].index);
          }

          return work;
        }
      };
      /**
       * Squared difference over the sum at each aligned index, halved. When both signatures hold
       * only positive entries, every aligned index has a nonzero value on at least one side.
       */
      public static Distance chiSquare = new Distance() {

        @Override
        double compute(Signature left, Signature right) {

          Pair<Signature, Signature> signaturePair = Signature.align(left, right);

          double result = 0;
          for (int i = 0; i < signaturePair.first.entries.length; i++) {
            double diff = (signaturePair.first.entries[i].value - signaturePair.second.entries[i].value);
            result += diff * diff / (signaturePair.first.entries[i].value + signaturePair.second.entries[i].value);
          }
          return result / 2;
        }
      };

      abstract double compute(Signature left, Signature right);
    }

    /**
     * Merges two signatures whose entries are sorted by index into two equal-length signatures
     * over the union of indices, inserting zero-valued entries where one side lacks an index. An
     * exhausted side reads as a sentinel at Integer.MAX_VALUE. Example: left indices 0, 2 and
     * right indices 2, 3 give aligned indices 0, 2, 3.
     */
    public static Pair<Signature, Signature> align(Signature left, Signature right) {

      int i = 0;
      int j = 0;
      int k = 0;
      Entry[] a1 = new Entry[left.entries.length + right.entries.length];
      Entry[] a2 = new Entry[left.entries.length + right.entries.length];

      while (i < left.entries.length || j < right.entries.length) {
        Entry d1 = i >= left.entries.length ? new Entry(Integer.MAX_VALUE, 0) : left.entries[i];
        Entry d2 = j >= right.entries.length ? new Entry(Integer.MAX_VALUE, 0) : right.entries[j];

        // Right is taken alone when its index is smaller or left is exhausted. Equal indices, with
        // both sides still holding entries, fall through to be paired below.
        if (d1.index >= d2.index && j != right.entries.length) {
          if (d1.index > d2.index || i == left.entries.length) {
            a2[k] = d2;
            a1[k] = new Entry(d2.index, 0);
            j++;
            k++;
            continue;
          }
        } else {
          // Left is taken alone when its index is smaller or right is exhausted.
          a1[k] = d1;
          a2[k] = new Entry(d1.index, 0);
          i++;
          k++;
          continue;
        }

        a1[k] = d1;
        a2[k] = d2;
        i++;
        j++;
        k++;
      }

      // The arrays were sized for the case of no shared indices, so they are trimmed to the k
      // entries written.
      return Pair.of(new Signature(Arrays.copyOfRange(a1, 0, k), left.channel, left.numBins),
          new Signature(Arrays.copyOfRange(a2, 0, k), right.channel, right.numBins));
    }
  }
}
