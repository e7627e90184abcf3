/*
 * Computes per-channel histograms of video frames and passes each frame on with its data
 * unchanged. configure checks the pixel format, picks the colour matrix and ranges, sets the
 * sample width and byte order, and may derive binsShift from depth. transform reads these fields,
 * so configure must run first. transform visits every pixelStep-th row and pixel. For YUV input it
 * bins luma and, when colour is selected, RGB converted with the integer matrix. For BGRA and
 * RGB24 it bins R, G, B and a luma computed with the float matrix. The result is stored for
 * getHistogram and handed to the callback.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.media.codec.ColorConverter2;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange;
import de.lanteno.media.codec.ColorRange2;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class HistogramFilter extends BaseFilter {
  private Logger logger = LoggerFactory.getLogger(HistogramFilter.class);
  private static final List<PixelFormat> SUPPORTED_FORMATS = Arrays.asList(PixelFormat.BGRA,
    PixelFormat.RGB24, PixelFormat.YUV420P, PixelFormat.YUV422P, PixelFormat.YUV422P,
    PixelFormat.YUV444P, PixelFormat.YUV422P10LE, PixelFormat.YUV444P10LE, PixelFormat.YUVA444P10LE);

  public static boolean isSupported(PixelFormat pixelFormat) {
    return SUPPORTED_FORMATS.contains(pixelFormat);
  }

  private final Attribute2<HistogramCallback> callback;
  private final Attribute2<ChannelSet> channels;

  /**
   * A right shift applied to sample values before binning; each step halves the number of bins.
   */
  private final Attribute2<Integer> binsShift;
  /**
   * The target bit depth for the bins; -1 leaves binsShift as set.
   */
  private final Attribute2<Integer> depth;
  /**
   * Visits every n-th row and pixel; configure rejects values below 1.
   */
  private final Attribute2<Integer> pixelStep;

  /**
   * Holds the most recent histogram for getHistogram.
   */
  private final AtomicReference<Histogram> histogramRef = new AtomicReference<>();

  /**
   * bitDepth and maxSample stay at 8 bits and 255 unless configure sees a multi-byte YUV format.
   * maxSample doubles as the read mask in readSample.
   */
  private int bitDepth = 8;
  private int maxSample = 255;
  private ColorMatrix colorMatrix;
  private int[] intMatrix;
  private double[] floatMatrix;
  private ColorRange colorRange;
  private ColorRange2 colorRange2;
  /**
   * These are the bit shifts for the first and second byte of a two-byte sample, chosen from the
   * byte order.
   */
  private int shiftHigh;
  private int shiftLow;
  private VideoTrack stream;

  public HistogramFilter() {
    this.callback = AttributeFactory.create("callback", null, false,
      HistogramCallback.class, this);
    this.channels = AttributeFactory.create("channels", new ChannelSet(), true,
      ChannelSet.class, this);
    this.binsShift = AttributeFactory.create("numBinsShift", 0, false,
      Integer.class, this);
    this.depth = AttributeFactory.create("depth", -1, false, Integer.class, this);
    this.pixelStep = AttributeFactory.create("pixelStep", 1, false, Integer.class, this);
  }

  @Override
  public FilterResult configure(MediaTrack track) {
    // pixelStep is checked first, so a bad step fails even for an unsupported track.
    Preconditions.checkState(pixelStep.getValue() >= 1, "invalid pixel step");
    Preconditions.checkArgument(track.getMediaType() == MediaType.VIDEO,
      "only video stream supported");
    this.stream = (VideoTrack) track;
    PixelFormat pixFmt = this.stream.getPixelFormat();
    if (!SUPPORTED_FORMATS.contains(pixFmt)) {
      throw new IllegalArgumentException("unsupported pixel format " + pixFmt);
    }
    this.colorMatrix = ColorMatrix.orDefault(stream.getColorMatrix());
    if (pixFmt.isYuv()) {
      // YUV sources use their declared range, or the default when unset, and convert to full range
      // at 8 or 10 bits.
      this.colorRange = ColorRange.of(pixFmt,
        ColorRange3.orDefault(stream.getColorRange()));
      this.colorRange2 = pixFmt.getBitsPerSample() == 10 ? ColorRange2.FULL_10
        : ColorRange2.FULL_8;
      // Multi-byte samples take the format's bit depth. maxSample becomes 65535, which switches
      // readSample to two-byte reads.
      if (pixFmt.getBytesPerPixel() > 1) {
        this.bitDepth = pixFmt.getBitsPerSample();
        this.maxSample = 65535;
      }
    }
    // RGB sources are full-range 8-bit on both sides.
    if (pixFmt == PixelFormat.BGRA || pixFmt == PixelFormat.RGB24) {
      this.colorRange = ColorRange.FULL_8;
      this.colorRange2 = ColorRange2.FULL_8;
    }
    this.intMatrix = ColorConverter2.toIntMatrix(this.colorMatrix, colorRange, colorRange2);
    this.floatMatrix = this.colorMatrix.getMatrix();
    // This overwrites binsShift. For example, a 10-bit source with depth 8 sets a shift of 2.
    if (depth.getValue() > -1 && bitDepth > depth.getValue()) {
      getBinsShift().set(bitDepth - depth.getValue());
    }
    // For little-endian samples the first byte is the low one. For example, bytes 0x34 0x02 read
    // as 0x0234 = 564. A format with any other byte order is rejected, even at 8 bits.
    if (pixFmt.getByteOrder() == ByteOrder.LITTLE_ENDIAN) {
      this.shiftHigh = 0;
      this.shiftLow = 8;
    } else if (pixFmt.getByteOrder() == ByteOrder.BIG_ENDIAN) {
      this.shiftHigh = 8;
      this.shiftLow = 0;
    } else {
      throw new IllegalStateException("unsupported byte order " + pixFmt.getByteOrder());
    }
    return FilterResult.of(FilterAction.APPLY);
  }

  @Override
  public MediaBuffer transform(MediaBuffer input) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    FrameParams format = input.get(FrameParams.class);
    MediaTrack track = input.get(MediaTrack.class);
    final int shift = binsShift.getValue();
    // The bit count that remains after shifting, clamped to at least 1 so there are at least 2
    // bins. For example, 10 bits with shift 2 gives 256 bins per array.
    final int adjustedDepth = Math.max(1, bitDepth - shift);
    final int adjustedDepthBins = 1 << adjustedDepth;

    // Each channel gets three arrays of equal size: in-range, below zero and above the maximum.
    int[][] yBins = new int[][] {new int[adjustedDepthBins],
      new int[adjustedDepthBins], new int[adjustedDepthBins]};
    int[][] rBins = new int[][] {new int[adjustedDepthBins],
      new int[adjustedDepthBins], new int[adjustedDepthBins]};
    int[][] gBins = new int[][] {new int[adjustedDepthBins],
      new int[adjustedDepthBins], new int[adjustedDepthBins]};
    int[][] bBins = new int[][] {new int[adjustedDepthBins],
      new int[adjustedDepthBins], new int[adjustedDepthBins]};

    int totalY = 0;
    int totalR = 0;
    int totalG = 0;
    int totalB = 0;

    FrameParams fpr = input.get(FrameParams.class);
    int w = fpr.getWidth();
    int h = fpr.getHeight();
    PixelFormat pf = format.getPixelFormat();
    int bytesPerSample = pf.getBytesPerPixel();
    final int step = pixelStep.getValue();
    switch (pf) {
    case YUV420P:
    case YUV422P:
    case YUV444P:
    case YUV422P10LE:
    case YUV444P10LE:
    case YUVA444P10LE:
      // Each iteration covers one chroma sample, so x advances by step times the chroma
      // subsampling. For YUV420P with step 1, x advances by 2 and two luma samples share one u and
      // v.
      final int widthStep = step << pf.chromaShiftX;
      final int samplesPerPix = (1 << pf.chromaShiftX);
      final boolean analyzeColor = channels.getValue().includesColor();
      final ByteBuffer buffer0 = input.getBuffer(0);
      final ByteBuffer buffer1 = input.getBuffer(1);
      final ByteBuffer buffer2 = input.getBuffer(2);
      final int stride0 = fpr.getStride(0);
      final int stride1 = fpr.getStride(1);
      final int stride2 = fpr.getStride(2);
      // The line buffers hold only the visible row bytes; stride padding beyond them is skipped by
      // positioning each row at y times the stride.
      final byte[] bufferLine0 = new byte[w * bytesPerSample];
      final byte[] bufferLine1 = new byte[(w * bytesPerSample) >> pf.chromaShiftX];
      final byte[] bufferLine2 = new byte[(w * bytesPerSample) >> pf.chromaShiftX];
      for (int y = 0; y < h; y += step) {
        buffer0.position(y * stride0);
        buffer0.get(bufferLine0);
        // Vertical subsampling maps luma row y to chroma row y >> chromaShiftY, so for 4:2:0 two
        // luma rows share one chroma row.
        buffer1.position((y >> pf.chromaShiftY) * stride1);
        buffer1.get(bufferLine1);
        buffer2.position((y >> pf.chromaShiftY) * stride2);
        buffer2.get(bufferLine2);
        int[] rgb = new int[3];
        for (int x = 0; x < w; x += widthStep) {
          final int bufferPosX = x * bytesPerSample;
          int u = 0;
          int v = 0;
          if (analyzeColor) {
            // The chroma offset is the luma byte offset shifted by chromaShiftX. For example, at
            // 10-bit 4:2:2 with x=4, byte 8 maps to byte 4.
            u = readSample(bufferLine1, bufferPosX >> pf.chromaShiftX);
            v = readSample(bufferLine2, bufferPosX >> pf.chromaShiftX);
          }
          for (int j = 0; j < samplesPerPix; ++j) {
            int Y = readSample(bufferLine0, bufferPosX + j * bytesPerSample);
            // Luma is binned straight into the in-range array.
            yBins[0][Y >> shift] += 1;
            if (analyzeColor) {
              ColorConverter2.convertYuvToRgb(Y, u, v, rgb, intMatrix, colorRange, colorRange2);
              accumulate(rgb[0],rBins, shift);
              accumulate(rgb[1],gBins, shift);
              accumulate(rgb[2],bBins, shift);
            }
            // All four totals advance for every visited luma sample, even when colour is not
            // analysed.
            ++totalY;
            ++totalR;
            ++totalG;
            ++totalB;
          }
        }
      }
      // Rewinds the input planes after the reads move their positions.
      buffer0.rewind();
      buffer1.rewind();
      buffer2.rewind();
      break;
    case BGRA:
    case RGB24:
      final ByteBuffer data = input.getBuffer(0);
      final byte[] line = new byte[fpr.getStride(0)];
      // bytesPerStep is the stride of the pixel walk in bytes. rowBytes bounds the walk to w
      // pixels, skipping row padding.
      final int bytesPerStep = step * pf.getComponents();
      final int rowBytes = w * pf.getComponents();
      // Bytes are read as B, G, R for BGRA and as R, G, B for RGB24.
      final int blueOffset = pf == PixelFormat.RGB24 ? 2 : 0;
      final int redOffset = pf == PixelFormat.RGB24 ? 0 : 2;
      for (int y = 0; y < h; y += step) {
        data.position(y * line.length);
        data.get(line);
        for (int x = 0; x < rowBytes; x += bytesPerStep) {
          final int pos = x;
          int b = line[pos + blueOffset] & 0xFF;
          int g = line[pos + 1] & 0xFF;
          int r = line[pos + redOffset] & 0xFF;
          // Luma is the weighted sum of floatMatrix[0..2] and can fall outside 0..255, so
          // accumulate sorts it into the right array.
          accumulate(r * floatMatrix[0] + g * floatMatrix[1] + b * floatMatrix[2], yBins, shift);
          // 8-bit R, G and B always lie in range and go directly into the in-range arrays.
          bBins[0][b >> shift] += 1;
          gBins[0][g >> shift] += 1;
          rBins[0][r >> shift] += 1;
          ++totalY;
          ++totalB;
          ++totalR;
          ++totalG;
        }
      }
      data.rewind();
      break;
    default:
      throw new IllegalStateException("unsupported pix fmt " + pf);
    }
    List<int[][]> bins = collectBins(yBins, rBins, gBins, bBins);
    Histogram histogram = new Histogram(bins, channels.getValue(), adjustedDepth,
      new int[] {totalY, totalR, totalG, totalB}, colorRange);
    histogramRef.set(histogram);
    logger.debug(MarkerFactory.getMarker("performance"),
      "Computing histogram took {}", stopwatch);
    if (callback.getValue() != null) {
      callback.getValue().process(histogram);
    }
    // The same buffer is passed on after retain; its pixel data is not modified.
    input.retain();
    return input;
  }

  /**
   * Rounds f and files it by range. With bitDepth 8, -3.2 goes to below-range bin 3, 260.4 goes to
   * above-range bin 5 (260 - 255), and 100.6 goes to in-range bin 101, each index shifted right by
   * shift.
   */
  private void accumulate(double f,int[][] bins,int shift) {
    if (f < 0) {
      bins[1][(int) (0.5 - f) >> shift] += 1;
    } else {
      int maxValid = (1 << bitDepth) - 1;
      int g = (int) (f + 0.5);
      if (g > maxValid) {
        bins[2][(g - maxValid) >> shift] += 1;
      } else {
        bins[0][g >> shift] += 1;
      }
    }
  }

  /**
   * index is a byte offset. Two-byte samples are combined per the configured byte order and
   * masked; one-byte samples are read unsigned.
   */
  private int readSample(byte[] bufferLine, int index) {
    if (maxSample > 255) {
      return ((((bufferLine[index] & 0xFF) << shiftHigh) | ((bufferLine[index + 1] & 0xFF) << shiftLow)) & maxSample);
    } else {
      return bufferLine[index] & maxSample;
    }
  }

  private List<int[][]> collectBins(int[][] yBins,
      int[][] rBins,
      int[][] gBins,
      int[][] bBins) {
    // The insertion order Y, R, G, B matches the Channel2 ordinals that Histogram uses as indices.
    List<int[][]> bins = new ArrayList<>(4);
    bins.add(0, yBins);
    bins.add(1, rBins);
    bins.add(2, gBins);
    bins.add(3, bBins);
    return bins;
  }

  public Attribute2<HistogramCallback> getCallback() {
    return callback;
  }

  public Attribute2<ChannelSet> getChannels() {
    return channels;
  }

  public Attribute2<Integer> getBinsShift() {
    return binsShift;
  }

  public Attribute2<Integer> getDepth() {
    return depth;
  }

  public Attribute2<Integer> getPixelStep() {
    return pixelStep;
  }

  /**
   * Returns null until the first transform completes.
   */
  public Histogram getHistogram() {
    return histogramRef.get();
  }
}
