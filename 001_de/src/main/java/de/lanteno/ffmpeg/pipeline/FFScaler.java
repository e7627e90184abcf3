/*
 * Converts video frames between pixel formats, color matrices, color ranges and sizes with
 * libswscale. configure(Stream2) records the input stream's properties and derives target values
 * through configure(boolean). It then returns IGNORE when nothing would change, or builds the
 * output VideoStream and returns APPLY. process allocates a native output image, creates the
 * SwsContext lazily through applyColorspace, scales the input planes into it, and wraps the planes
 * in a new MediaBuffer whose release hook frees the image. When frames change size or pixel
 * format, or the stream had no pixel format at configure time, process re-derives the settings
 * from the frame's own parameters before scaling.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.swscale.SWScaleLib;
import de.lanteno.ffmpeg.jni.swscale.SwsContext;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.audiomapping.ConversionSettings;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFScaler extends ConversionSettings {

  static Logger log = LoggerFactory.getLogger(FFScaler.class);

  private SwsContext swsContext;

  /**
   * The default swscale flags are bicubic scaling with full horizontal chroma interpolation,
   * accurate rounding and bit-exact output. applyColorspace passes them to getContext.
   */
  private Attribute2<Integer> flagsOption = AttributeFactory.create("flags",
                                            SWScaleLib.BICUBIC | SWScaleLib.FULL_CHR_H_INT | SWScaleLib.ACCURATE_RND | SWScaleLib.BITEXACT,
                                            false, Integer.class, this);

  /**
   * Byte alignment passed to av_image_alloc for each output row; the default is 32.
   */
  private Attribute2<Integer> lineAlignmentOption = AttributeFactory.create("lineAlignment", 32, false, Integer.class, this);

  private Stream2 input;
  private VideoStream output;

  /**
   * Set when no pixel format was known while configuring. process then configures itself from the
   * first frame's metadata.
   */
  private boolean unconfigured;

  public Attribute2<Integer> getFlags() {
    return flagsOption;
  }

  public Attribute2<Integer> getLineAlignment() {
    return lineAlignmentOption;
  }

  private PixelFormat inColorFormat;
  private PixelFormat outColorFormat;

  private ColorMatrix inColorSpace;
  private ColorMatrix outColorSpace;

  private ColorRange2 inRangeType;
  private ColorRange2 outRangeType;

  /**
   * inPixelFormat through outRange hold the ffmpeg-side values derived in configure(boolean).
   * configure(Stream2) compares them to decide on IGNORE, and applyColorspace uses them to build
   * the context.
   */
  private AVPixelFormat inPixelFormat;
  private AVPixelFormat outPixelFormat;

  private SwsColorspace inMatrix;
  private SwsColorspace outMatrix;

  private ColorRange inRange;
  private ColorRange outRange;

  private int inWidth;
  private int outWidth;
  private int inHeight;
  private int outHeight;

  @Override
  public StageResult configure(Stream2 aStream) {
    // output stays null after an IGNORE result, so the state check only blocks a second call after
    // an APPLY.
    Preconditions.checkArgument((aStream instanceof VideoStream), "Cannot process " + aStream.getClass().getName());
    Preconditions.checkState(output == null, "May only be called once");
    input = aStream;

    VideoStream vs = (VideoStream) aStream;
    inColorFormat = vs.getPixelFormat();
    inColorSpace = getSourceMatrix().valueOrDefault(vs.getColorMatrix());
    inRangeType = getSourceRange().valueOrDefault(vs.getColorRange());

    // setup colorspace conversion
    configure(false);

    // setup target stream
    VideoStreamBuilder vsb = new VideoStreamBuilder();
      vsb.fromVideoStream(vs);
      // Clears the clean aperture, so the target stream inherits none from the source.
      vsb.setCleanAperture((CleanAperture) null);
      // The derived format, matrix and range are copied only when a pixel format was known.
      // Otherwise the source values taken by fromVideoStream remain.
      if (!unconfigured) {
        vsb.setPixelFormat(outColorFormat);
        vsb.setColorMatrix(outColorSpace);
        vsb.setColorRange(outRangeType);
      }

    // setup target region
    inWidth = vs.getWidth();
    inHeight = vs.getHeight();
    // A target dimension that is not set falls back to the input. For example, an unset width with
    // 1920-pixel input gives outWidth 1920.
    outWidth = getTargetWidth().getValue() != null
        ? getTargetWidth().getValue()
        : inWidth;
    outHeight = getTargetHeight().getValue() != null
        ? getTargetHeight().getValue()
        : inHeight;

    // When format, matrix, range and size all match, no output stream is built. process then
    // passes frames through unchanged.
    if (outPixelFormat == inPixelFormat && outMatrix == inMatrix && outRange == inRange
        && outWidth == inWidth && outHeight == inHeight && !unconfigured) {
      return StageResult.of(FrameFilter.Action.IGNORE);
    }
    // The pixel format is set again from the target option, defaulting to outColorFormat. In the
    // unconfigured case outColorFormat has not been derived by this call, so an explicit target
    // format matters here.
    vsb.setPixelFormat(getTargetFormat().valueOrDefault(outColorFormat));
    vsb.setWidth(outWidth);
    vsb.setHeight(outHeight);
    output = vsb.buildVideoStream();

    log.debug("FFScale configured for: {}", input.getUri().toASCIIString());
    log.debug(toString());
    return StageResult.of(output, FrameFilter.Action.APPLY);
  }


  /**
   * Derives the ffmpeg values from the in* fields and the target options. With no input pixel
   * format it throws when required is true (the call from process) and marks the scaler
   * unconfigured otherwise (the call from configure(Stream2)). A missing matrix falls back to
   * SWS_CS_DEFAULT and a missing range to MPEG. Each target defaults to its input counterpart, so
   * options left unset mean no change for that property.
   */
  private void configure(boolean required) {

    if (inColorFormat == null) {
      if (required) {
        throw new IllegalArgumentException("Pixelformat missing from input stream");
      } else {
        unconfigured = true;
        return;
      }
    }

    unconfigured = false;

    // convert to ff values
    inPixelFormat = AVPixelFormat.fromPixelFormat(inColorFormat);
    inMatrix = inColorSpace != null
        ? SwsColorspace.fromColorMatrix(inColorSpace)
            : SwsColorspace.SWS_CS_DEFAULT;
        inRange = inRangeType != null
            ? ColorRange.fromColorRange(inRangeType)
                : ColorRange.MPEG;

            outColorFormat = getTargetFormat().valueOrDefault(inColorFormat);
    outPixelFormat = AVPixelFormat.fromPixelFormat(outColorFormat);
    outColorSpace = getTargetMatrix().valueOrDefault(inColorSpace);
    outMatrix = outColorSpace != null
        ? SwsColorspace.fromColorMatrix(outColorSpace)
            : SwsColorspace.SWS_CS_DEFAULT;
        outRangeType = getTargetRange().valueOrDefault(inRangeType);
        outRange = outRangeType != null
            ? ColorRange.fromColorRange(outRangeType)
                : ColorRange.MPEG;
  }

  @Override
  public MediaBuffer process(MediaBuffer aInBuffer) {
    // No output stream means configure returned IGNORE or never ran. The frame is passed on with
    // an added reference instead of being scaled.
    if (output == null) {
      return aInBuffer.retain();
    }

    FrameParameters frameParams = aInBuffer.getMetadata(FrameParameters.class);
    int w = frameParams.getWidth();
    int h = frameParams.getHeight();
    PixelFormat f = frameParams.getPixelFormat();
    // A size or format change on a configured scaler frees the context, so applyColorspace
    // rebuilds it for the new input, for example when frames switch from 1920x1080 to 1280x720.
    // The matrix, range and target size computed earlier are kept.
    if (!unconfigured && (inWidth != w || inHeight != h || this.inColorFormat != f)) {
      swsContext = SwsContext.safeFreeSwsContext(swsContext);
      inWidth = w;
      inHeight = h;
      this.inColorFormat = f;
      configure(true);
    }

    // Runs at most once per unconfigured stream. configure(true) either clears unconfigured or
    // throws, and swsContext is still null, so a context is built below.
    if (unconfigured) {
      log.debug("FFScale delayed configuration for: {}", input.getUri().toASCIIString());
      inWidth = w;
      inHeight = h;
      this.inColorFormat = frameParams.getPixelFormat();
      this.inColorSpace = getSourceMatrix().valueOrDefault(frameParams.getColorMatrix());
      this.inRangeType = getSourceRange().valueOrDefault(frameParams.getColorRange());
      configure(true);
    }

    // The four slots match the four plane pointers and line sizes that ffmpeg image arrays use.
    PPointer outData = PPointer.allocate(4L, Byte.class);
    IntPointer outLinesize = IntPointer.allocate(4L);
    IntPointer inLinesize = IntPointer.allocate(4L);
    PPointer inData = PPointer.allocate(4L, Byte.class);

    int r = 0;
    try {
      // create new buffer w /out new frame data
      r = AVUtilLib.av_image_alloc(outData, outLinesize, outWidth, outHeight, outPixelFormat, lineAlignmentOption.getValue());
      Preconditions.checkState(r >= 0, "av_image_alloc failed");
      VideoFrameBuilder builder = new VideoFrameBuilder();
        builder.setFrame(frameParams);
        builder.setCleanAperture((CleanAperture) null);
        builder.setPixelFormat(outColorFormat);
        builder.setWidth(outWidth);
        builder.setHeight(outHeight);
        // Planar formats get one stride per component and packed formats a single stride, copied
        // from the line sizes av_image_alloc chose.
        int[] lines = new int[outColorFormat.isPlanar() ? outColorFormat.getComponentCount() : 1];
        outLinesize.getInts(lines);
        builder.setStrides(lines);
      FrameParameters outFrame = builder.build();

      // Creates the context on the first frame or after a reset in the block above.
      if (swsContext == null) {
        applyColorspace();
      }

      int inPlanes = 1;
      if (inColorFormat.isPlanar()) {
        inPlanes = inColorFormat.getPlaneCount();
      }
      // Planes with a zero stride are skipped, so their pointer and line-size slots are not
      // filled.
      for(int i = 0; i < inPlanes; i++) {
        if (frameParams.getStride(i) != 0) {
          inLinesize.setInt(i, frameParams.getStride(i));
          inData.setPointerAt(i, Pointer.fromByteBuffer(aInBuffer.getBuffer(i)));
        }
      }
      if (log.isTraceEnabled()) {
        log.trace("FFScale calling sws_scale for: {}", input.getUri().toASCIIString());
      }
      // Converts the whole input height, starting at row 0, in one call.
      swsContext.scale(inData, inLinesize, 0, inHeight, outData, outLinesize);

      List<ByteBuffer> outBuffers = new ArrayList<>();
      // Each non-null plane becomes a buffer of line size times plane height. For example, a
      // packed plane with line size 7680 and height 1080 gives 8294400 bytes.
      for(int i = 0; i < 4; ++i) {
        Pointer<Byte> planePointer = outData.getPointerAt(i);
        if (planePointer != null && planePointer.getPeer() != 0) {
          int planeHeight = outColorFormat.isPlanar() ? outColorFormat.planeHeight(i, outHeight) : outHeight ;
          outBuffers.add(planePointer.asByteBuffer(outLinesize.getInt(i) * planeHeight));
        }
      }

      MediaBufferBuilder bufB = MediaBufferBuilder.fromPropagated(aInBuffer);
      bufB.setBuffers(outBuffers);
      bufB.setMetadata(Stream2.class, output);
      bufB.setMetadata(FrameParameters.class, outFrame);

      // The release hook frees the image through its first plane pointer, which is the block
      // av_image_alloc returned. outData must therefore stay allocated after a successful return.
      bufB.setFlags(() -> AVUtilLib.av_free(outData.getPointer()));
      return bufB.create();
    } catch(Exception e) {
      if (r < 0) {
        STDLib.free(outData.getPointer());
      }
      STDLib.free(outData);
      throw e;
    } finally {
      // The temporary input and line-size arrays are freed on every path.
      STDLib.free(inLinesize);
      STDLib.free(inData);
      STDLib.free(outLinesize);
    }
  }

  /**
   * Creates the context for the current input and output size, format and flags. It then replaces
   * its coefficient tables and ranges with the ones for inMatrix, outMatrix, inRange and outRange.
   * The current details are read first only so that brightness, contrast and saturation can be
   * passed back unchanged.
   */
  private void applyColorspace() {
    swsContext = SwsContext.getContext(inWidth, inHeight, inPixelFormat,
                                       outWidth, outHeight, outPixelFormat,
                                       flagsOption.getValue(), null, null, null);

    if (log.isTraceEnabled()) {
      log.trace("colorspace details before sws_setColorspaceDetails:");
      logColorspaceDetails();
    }

    PPointer invTable = PPointer.allocate(Integer.class);
    IntPointer srcRangeOut = IntPointer.allocate();
    PPointer table = PPointer.allocate(Integer.class);
    IntPointer dstRangeOut = IntPointer.allocate();
    IntPointer brightness = IntPointer.allocate();
    IntPointer contrast = IntPointer.allocate();
    IntPointer saturation = IntPointer.allocate();

    IntPointer srcRangeValue = IntPointer.of(new int[] {inRange.value});
    IntPointer dstRangeValue = IntPointer.of(new int[] {outRange.value});

    try {
      swsContext.sws_getColorspaceDetails(invTable, srcRangeOut, table, dstRangeOut, brightness, contrast, saturation);
      int[] inTable = new int[4];
      // sws_getCoefficients yields four ints for the given matrix constant.
      SWScaleLib.sws_getCoefficients(inMatrix.value).getInts(inTable);
      int[] outTable = new int[4];
      SWScaleLib.sws_getCoefficients(outMatrix.value).getInts(outTable);
      swsContext.sws_setColorspaceDetails(inTable, srcRangeValue.getInt(),
                                         outTable, dstRangeValue.getInt(),
                                         brightness.getInt(),
                                         contrast.getInt(),
                                         saturation.getInt());
    } finally {
      STDLib.free(invTable);
      STDLib.free(srcRangeOut);
      STDLib.free(table);
      STDLib.free(dstRangeOut);
      STDLib.free(brightness);
      STDLib.free(contrast);
      STDLib.free(saturation);
      STDLib.free(srcRangeValue);
      STDLib.free(dstRangeValue);
    }

    if (log.isTraceEnabled()) {
      log.trace("colorspace details after sws_setColorspaceDetails:");
      logColorspaceDetails();
    }

  }

  /**
   * Reads the context's current tables, ranges and adjustments into temporary native memory and
   * logs them. It is called only when trace logging is enabled.
   */
  private void logColorspaceDetails() {
    PPointer invTable = PPointer.allocate(Integer.class);
    IntPointer srcRangeOut = IntPointer.allocate();
    PPointer table = PPointer.allocate(Integer.class);
    IntPointer dstRangeOut = IntPointer.allocate();
    IntPointer brightness = IntPointer.allocate();
    IntPointer contrast = IntPointer.allocate();
    IntPointer saturation = IntPointer.allocate();
    try {
      swsContext.sws_getColorspaceDetails(invTable, srcRangeOut, table, dstRangeOut, brightness, contrast, saturation);
      int[] invs = new int[4];
      invTable.getPointer().asIntPointer().getInts(invs);
      int[] tables = new int[4];
      table.getPointer().asIntPointer().getInts(tables);
      log.debug("inv_table: " + Arrays.toString(invs) + ", srcRange:" + srcRangeOut.getInt() + ", table: " + Arrays.toString(tables) + ", dstRange: " + dstRangeOut.getInt() + ", brightness: " + brightness.getInt() + ", contrast: " + contrast.getInt() + ", saturation: " + saturation.getInt());
    } finally {
      STDLib.free(invTable);
      STDLib.free(srcRangeOut);
      STDLib.free(table);
      STDLib.free(dstRangeOut);
      STDLib.free(brightness);
      STDLib.free(contrast);
      STDLib.free(saturation);
    }
  }

  @Override
  public void dispose() {
    // Frees the scaling context if one was created.
    SwsContext.safeFreeSwsContext(swsContext);
  }


  @Override
  public String toString() {
    // Before any pixel format is known, the derived fields are unset, so a placeholder is
    // returned.
    if (inColorFormat == null) {
      return "FFScale <Not yet configured>";
    }
    return MoreObjects.toStringHelper(this)
            .add("inFormat", inPixelFormat)
            .add("outFormat", outPixelFormat)
            .add("inMatrix", inMatrix)
            .add("outMatrix", outMatrix)
            .add("inRange", inRange)
            .add("outRange", outRange)
            .add("inWidth", inWidth)
            .add("outWidth", outWidth)
            .add("inHeight", inHeight)
            .add("outHeight", outHeight)
            .omitNullValues()
            .toString();
  }
}
