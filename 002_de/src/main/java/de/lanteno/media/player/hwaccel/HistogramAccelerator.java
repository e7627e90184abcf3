/*
 * Computes per-frame red, green, blue and luma histograms on the GPU with OpenCL, using a context
 * that shares objects with the current CGL OpenGL context. configure must run first: it builds two
 * kernels from bundled sources, sizes the work grid from the frame size, uploads a colour
 * conversion matrix and allocates the device buffers. process then wraps the frame's GL textures
 * or IOSurface as OpenCL images and runs a per-work-group histogram kernel followed by a kernel
 * that sums the partial results. It reads the totals into hostBins and hands them to the
 * registered FrameFilter as a HistogramResult. release frees the OpenCL objects configure created.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLDevice;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes;
import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.ColorRange;
import de.lanteno.media.codec.OutputRange;
import de.lanteno.media.codec.ColorRangeType;
import de.lanteno.media.codec.ColorConverter;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_channel_order;
import de.lanteno.media.av.opencl.jni.cl_channel_type;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_command_queue_properties;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.media.av.opencl.jni.cl_context_properties;
import de.lanteno.media.av.opencl.jni.cl_device_id;
import de.lanteno.media.av.opencl.jni.cl_device_info;
import de.lanteno.media.av.opencl.jni.cl_device_type;
import de.lanteno.media.av.opencl.jni.cl_event;
import de.lanteno.media.av.opencl.jni.cl_image_desc;
import de.lanteno.media.av.opencl.jni.cl_image_format;
import de.lanteno.media.av.opencl.jni.cl_kernel;
import de.lanteno.media.av.opencl.jni.cl_kernel_work_group_info;
import de.lanteno.media.av.opencl.jni.cl_mem;
import de.lanteno.media.av.opencl.jni.cl_mem_flags;
import de.lanteno.media.av.opencl.jni.cl_mem_object_type;
import de.lanteno.media.av.opencl.jni.cl_platform_id;
import de.lanteno.media.av.opencl.jni.cl_profiling_info;
import de.lanteno.media.av.opencl.jni.cl_program;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.TextureTarget;
import de.lanteno.media.player.FrameFilter;
import de.lanteno.media.player.FrameSink;
import de.lanteno.media.player.hwaccel.BaseFilter;
import de.lanteno.media.player.filter.ValueArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistogramAccelerator extends BaseFilter implements FrameSink {
  private static final int BIN_COUNT = 512;
  private static final int CHANNEL_COUNT = 4; // RGB + Luma
  private static final String INCLUDE_FUNCTIONS_PATH =
      "de/lanteno/media/player/hwaccel/include_functions.cl";
  private static final String HISTOGRAM_KERNEL_PATH =
      "de/lanteno/media/player/hwaccel/histogram.cl";
  private Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Holds the consumer of results; an AtomicReference so setFrameHandler and process can run on
   * different threads, and null makes process skip all GPU work.
   */
  private AtomicReference<FrameFilter> listener = new AtomicReference<>();
  private cl_context context;
  private cl_kernel histogramKernel;
  private cl_kernel sumKernel;
  /**
   * Grid sizes computed once in configure and reused for every frame; globalSize is always a whole
   * multiple of localSize in each dimension.
   */
  long[] globalSize = new long[2];
  long[] localSize = new long[2];
  long[] sumGlobalSize = new long[1];
  long[] sumLocalSize = new long[1];
  /**
   * GL texture names taken from the input track in configure; their count also sizes the per-frame
   * image arrays.
   */
  private int[] textureIds;
  private cl_device_id device;
  private cl_command_queue queue;
  private cl_program program;
  private cl_mem binsBuffer;
  private cl_mem partialBuffer;
  // result buffers hold BIN_COUNT + 1 ints per channel
  private ByteBuffer hostBins = STDLib.allocateZeroed(CHANNEL_COUNT * (BIN_COUNT + 1) * IntPointer
          .ELEMENT_SIZE, 1)
      .asByteBuffer(CHANNEL_COUNT * (BIN_COUNT + 1) * IntPointer.ELEMENT_SIZE)
      .order(ByteOrder.nativeOrder());
  private cl_mem inputBuffer;


  /**
   * Reports false unless the development-mode system property is "true"; otherwise it asks whether
   * the first OpenCL platform has a suitable GPU.
   */
  public static boolean isSupported() {
    if (Boolean.parseBoolean(System.getProperty("de.lanteno.developmentMode", "false")) == false) {
      return false;
    }

    cl_platform_id platform = CL.getPlatformIDs().get(0);
    cl_device_id device = findSharingDevice(platform);
    return device != null;
  }

  /**
   * Returns the first GPU device whose space-separated extension list names both GL sharing and
   * local 32-bit atomics, checking after each token so the scan stops as soon as both are seen;
   * null if no device has both.
   */
  private static cl_device_id findSharingDevice(cl_platform_id platform) {
    List<cl_device_id> devices = CL.getDeviceIDs(platform, cl_device_type.CL_DEVICE_TYPE_GPU);
    for (cl_device_id device : devices) {
      String info = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_EXTENSIONS);
      String[] extensions = info.split(" ");
      boolean sharingExtension = false;
      boolean localAtomics = false;
      for (String extension : extensions) {
        if ("cl_APPLE_gl_sharing".equals(extension)) {
          sharingExtension = true;
        }
        if ("cl_khr_local_int32_base_atomics".equals(extension)) {
          localAtomics = true;
        }
        if (sharingExtension && localAtomics) {
          return device;
        }
      }
    }
    return null;
  }

  @Override
  public VideoTrack configure(VideoTrack inputFormat) {
    // Frees objects from any earlier configure, so reconfiguring with a new format does not leak
    // kernels, buffers or the context.
    release();

    ValueArray textures = inputFormat.get(ValueArray.class);
    this.textureIds = textures.getValues();

    cl_platform_id platform = CL.getPlatformIDs().get(0);

    // The OpenCL context is tied to the share group of the CGL context current on the calling
    // thread, so configure must run where the GL context that owns the textures is current.
    CGLTypes.CGLContextObj cgl_ctx = CGLCurrent.CGLGetCurrentContext();
    CGLDevice.CGLShareGroupObj shareGroup = CGLDevice.CGLGetShareGroup(cgl_ctx);

    // Key/value property list terminated by 0, as clCreateContext expects.
    LongPointer contextPropsPointer = LongPointer.of(
        cl_context_properties.CL_CONTEXT_PLATFORM.value(), platform.getPeer(),
        cl_context_properties.CL_CONTEXT_PROPERTY_USE_CGL_SHAREGROUP_APPLE.value(),
        shareGroup.getPeer(),
        0);
    LongPointer contextProps = contextPropsPointer.collect();
    this.context = CL.createContext(contextProps, 0, null, null);

    this.device = CL.getCurrentGLDevice(context, cgl_ctx, CL.CGL_DEVICE_FOR_VIRTUAL_SCREEN);
    if (log.isDebugEnabled()) {
      String deviceName = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_NAME);
      String deviceVersion = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_VERSION);
      log.debug("Using gpuDevice {} ({})", deviceName, deviceVersion);
    }

    // Single-element native device list needed by buildProgram.
    Pointer<cl_device_id> device_id = (Pointer<cl_device_id>) STDLib
        .allocateZeroed(1, Pointer.SIZEOF)
        .asPointer(cl_device_id.class).gc();
    device_id.set(device);

    // Profiling is enabled only at trace level, which is the only case in which process requests
    // events and reads their timestamps.
    if (log.isTraceEnabled()) {
      this.queue = CL.createCommandQueue(context, device, cl_command_queue_properties.CL_QUEUE_PROFILING_ENABLE);
    }
    else {
      this.queue = CL.createCommandQueue(context, device);
    }

    this.program = CL.createProgramWithSource(context, readResource(INCLUDE_FUNCTIONS_PATH),
        readResource(HISTOGRAM_KERNEL_PATH));
    // Selects the kernel's input path at build time, e.g. NV12 gives "-Dnv12_nv21"; unsupported
    // formats throw here before any kernel is created.
    String defines = "-D" + pixelFormatKey(inputFormat.getPixelFormat());
    CL.buildProgram(program, 1, device_id, defines);

    this.histogramKernel = CL.createKernel(program, "histogram");
    this.sumKernel = CL.createKernel(program, "histogram_sum_partial_results");
    // 4 channels × 513 ints × 4 bytes = 8208 bytes for the summed result.
    this.binsBuffer = CL.createBuffer(context, CHANNEL_COUNT * (BIN_COUNT + 1) * IntPointer.ELEMENT_SIZE,
        cl_mem_flags.CL_MEM_WRITE_ONLY, cl_mem_flags.CL_MEM_HOST_READ_ONLY);

    int width = inputFormat.getWidth();
    int height = inputFormat.getHeight();
    // Self-tuning
    long maxWorkItems = CL.getKernelWorkGroupInfo(histogramKernel, device,
        cl_kernel_work_group_info.CL_KERNEL_WORK_GROUP_SIZE);

    // Shapes the work group from the kernel's maximum size: 256 gives 16×16, 1024 gives 64×16 and
    // 2048 gives 64×32.
    if (maxWorkItems <= 256) {
      localSize[0] = 16;
      localSize[1] = maxWorkItems / localSize[0];
    }
    else if (maxWorkItems <= 1024) {
      localSize[0] = maxWorkItems / 16;
      localSize[1] = 16;
    }
    else {
      localSize[0] = maxWorkItems / 32;
      localSize[1] = 32;
    }

    // Round up to whole work groups, e.g. 1920×1080 with 16×16 groups gives 120×68 groups; their
    // count, 8160, is the number of partial histograms the sum kernel must add up.
    globalSize[0] = (width + localSize[0] - 1) / localSize[0];
    globalSize[1] = (height + localSize[1] - 1) / localSize[1];
    int addressDimensions = (int) (globalSize[0] * globalSize[1]);
    IntPointer dimensions = IntPointer.of(addressDimensions);
    // Scaled back to work-items, the grid covers 1920×1088 for that example, so edge items can
    // fall outside the frame.
    globalSize[0] *= localSize[0];
    globalSize[1] *= localSize[1];

    ColorRange colorRange = ColorRange.of(inputFormat.getPixelFormat(),
        ColorRangeType.orDefault(inputFormat.getColorRange()));
    // 8-bit sources convert to full 8-bit range and deeper ones to full 10-bit range.
    OutputRange targetRange = colorRange.getBits() == 8 ? OutputRange.FULL_8 : OutputRange
        .FULL_10;
    float[] convertMatrix = ColorConverter
        .toFloatMatrix(ColorMatrix
                .orDefault(inputFormat.getColorMatrix()),
            colorRange,
            targetRange);

    FloatPointer cMP = FloatPointer.of(convertMatrix).collect();

    this.inputBuffer = CL.createBuffer(context, convertMatrix.length * FloatPointer.ELEMENT_SIZE,
        cl_mem_flags.CL_MEM_READ_ONLY);
    // Non-blocking upload; it is queued before any kernel on the same queue.
    CL.enqueueWriteBuffer(queue, inputBuffer, false, 0,
        cMP.asByteBuffer(convertMatrix.length * FloatPointer.ELEMENT_SIZE));

    // Arguments 0–5 stay fixed for every frame; the images set in process start at index 6.
    CL.setKernelArgMem(histogramKernel, 0, inputBuffer);
    FloatPointer pR = FloatPointer
        .of(colorRange.getBlackLevelNormalized())
        .collect();
    CL.setKernelArg(histogramKernel, 1, FloatPointer.ELEMENT_SIZE, pR);

    FloatPointer mR = FloatPointer
        .of(colorRange.getRangeNormalized())
        .collect();
    CL.setKernelArg(histogramKernel, 2, FloatPointer.ELEMENT_SIZE, mR);

    FloatPointer rTarget = FloatPointer
        .of(OutputRange.FULL_8.getMinValueNormalized())
        .collect();
    CL.setKernelArg(histogramKernel, 3, FloatPointer.ELEMENT_SIZE, rTarget);

    // Passes 1, or 64 when the target range is 10-bit.
    FloatPointer suT = FloatPointer.of(1);
    if (targetRange.getBitDepth() == 10) {
      suT.setValue(64);
    }
    CL.setKernelArg(histogramKernel, 4, FloatPointer.ELEMENT_SIZE, suT);

    // One partial histogram per work group: 8160 groups × 513 × 4 channels × 4 bytes is about 67
    // MB for the 1920×1080 example.
    this.partialBuffer = CL.createBuffer(context, addressDimensions * (BIN_COUNT + 1) * CHANNEL_COUNT *
        IntPointer.ELEMENT_SIZE, cl_mem_flags.CL_MEM_READ_WRITE);
    CL.setKernelArgMem(histogramKernel, 5, partialBuffer);

    // CHANNEL_COUNT × BIN_COUNT = 2048 work-items, in groups of the sum kernel's maximum
    // work-group size.
    this.sumGlobalSize[0] = CHANNEL_COUNT * BIN_COUNT;
    sumLocalSize[0] = CL.getKernelWorkGroupInfo(sumKernel, device, cl_kernel_work_group_info
        .CL_KERNEL_WORK_GROUP_SIZE);

    CL.setKernelArgMem(sumKernel, 0, partialBuffer);
    CL.setKernelArg(sumKernel, 1, IntPointer.ELEMENT_SIZE, dimensions);
    CL.setKernelArgMem(sumKernel, 2, binsBuffer);

    return inputFormat;
  }

  /**
   * Maps pixel formats to the preprocessor symbol the kernel source is built with; formats sharing
   * a memory layout share a key.
   */
  private String pixelFormatKey(PixelFormat inputFormat) {
    switch (inputFormat) {
      case YUV420P:
      case YUV420P10LE:
      case YUV422P:
      case YUV422P10LE:
      case YUV444P:
      case YUV444P10LE: {
        return "yuv_planar";
      }
      case NV12:
      case NV21: {
        return "nv12_nv21";
      }
      case BGRA:
      case RGBA:
      case ARGB:
      case RGB24: {
        return "_rgb";
      }
      case UYVY422: {
        return "uyvy";
      }
      default: {
        throw new IllegalArgumentException("Unsupported pixel format: " + inputFormat);
      }
    }
  }

  @Override
  public MediaBuffer process(MediaBuffer frame) {
    FrameFilter handler = this.listener.get();
    // Without a handler, or when it rejects this frame's parameters, the frame passes through
    // unchanged and no GPU work is queued.
    if (handler == null || !handler.accepts(frame.get(FrameParams.class))) {
      return frame.retain();
    }

    PixelFormat pixelFormat = frame.get(FrameParams.class).getPixelFormat();
    cl_mem[] clImages;
    Pointer<cl_mem> glImages = null;
    // UYVY422 frames are read from their IOSurface; every other format is read from the shared GL
    // textures.
    if (pixelFormat == PixelFormat.UYVY422) {
      clImages = wrapIOSurface(frame);
    }
    else {
      clImages = wrapTextures(frame);
      // Flushing GL before acquiring the textures lets pending GL commands that write them be
      // submitted before OpenCL reads them.
      GL.flush();

      // Native array of image handles, kept so the same list can be passed to the acquire and the
      // later release.
      glImages = STDLib.allocateZeroed(clImages.length, Pointer.SIZEOF).asPointer(cl_mem.class);
      for (int i = 0; i < clImages.length; i++) {
        glImages.set(i, clImages[i]);
      }
      CL.clEnqueueAcquireGLObjects(queue, clImages.length, glImages, 0, null, null);
    }

    for (int i = 0; i < clImages.length; ++i) {
      CL.setKernelArgMem(histogramKernel, 6 + i, clImages[i]);
    }
    Pointer<cl_event> eventPointer = null;
    // At trace level the queue is drained first so the timing measures this kernel alone;
    // otherwise the event pointer stays null and no event is produced.
    if (log.isTraceEnabled()) {
      CL.finish(queue);
      eventPointer = (Pointer<cl_event>) STDLib.allocateZeroed(1, cl_event.SIZEOF).asPointer(cl_event
          .class).gc();
    }
    CL.enqueueNDRangeKernel(queue, histogramKernel, globalSize, localSize, eventPointer);
    if (log.isTraceEnabled()) {
      assert (eventPointer != null);
      CL.finish(queue);
      CL.waitForEvents(1, eventPointer);

      long qu = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_QUEUED);
      long subm = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_SUBMIT);
      long start = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_START);
      long end = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_END);

      // Profiling timestamps are in nanoseconds, divided by 1e6 for milliseconds; wait time is
      // queued-to-start.
      log.trace("clEnqueueNDRangeKernel(histogram) execTime: {} ms, waitTime: {} ms",
          ((double) (end - start) / 1000000.0),
          ((double) (subm - qu) / 1000000.0) + ((double) (start - subm) / 1000000.0)
      );
    }

    if (log.isTraceEnabled()) {
      CL.finish(queue);
    }
    // Runs after the histogram kernel on the same in-order queue, so it sees the completed partial
    // results; the event pointer is reused at trace level.
    CL.enqueueNDRangeKernel(queue, sumKernel, sumGlobalSize, sumLocalSize, eventPointer);
    if (log.isTraceEnabled()) {
      assert (eventPointer != null);
      CL.finish(queue);
      CL.waitForEvents(1, eventPointer);

      long qu = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_QUEUED);
      long subm = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_SUBMIT);
      long start = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_START);
      long end = CL.getEventProfilingInfo(eventPointer.get(), cl_profiling_info.CL_PROFILING_COMMAND_END);

      log.trace("clEnqueueNDRangeKernel(histogram_sum) execTime: {} ms, waitTime: {} ms",
          ((double) (end - start) / 1000000.0),
          ((double) (subm - qu) / 1000000.0) + ((double) (start - subm) / 1000000.0)
      );
    }

    // Blocking read, so hostBins holds the final sums when this call returns.
    CL.enqueueReadBuffer(queue, binsBuffer, true, 0, hostBins);

    // Images must be released back to GL and their handles freed every frame, since they are
    // created anew per frame.
    if (glImages != null) {
      CL.clEnqueueReleaseGLObjects(queue, clImages.length, glImages, 0, null, null);
      STDLib.free(glImages);
    }
    for (int i = 0; i < clImages.length; i++) {
      CL.releaseMemObject(clImages[i]);
    }

    CL.finish(queue);

    // Rewinding makes the int view start at the buffer's first byte whatever its current position.
    hostBins.rewind();
    IntBuffer buffer = hostBins.asIntBuffer();
    // Reads four consecutive runs of BIN_COUNT ints in the order red, green, blue, luma into fresh
    // arrays, so a result does not change when later frames overwrite hostBins.
    int[] red = new int[BIN_COUNT];
    buffer.get(red);
    int[] green = new int[BIN_COUNT];
    buffer.get(green);
    int[] blue = new int[BIN_COUNT];
    buffer.get(blue);
    int[] luma = new int[BIN_COUNT];
    buffer.get(luma);

    HistogramResult result = new HistogramResult(red, green, blue, luma);
    // The handler is called synchronously on the processing thread before the frame is returned.
    handler.process(result);

    return frame.retain();
  }

  private cl_mem[] wrapIOSurface(MediaBuffer frame) {
    FrameParams fp = frame.get(FrameParams.class);
    cl_mem[] clImages;
    IOSurfaceAPI.IOSurfaceRef surface = frame.get(IOSurfaceAPI.IOSurfaceRef.class);
    clImages = new cl_mem[textureIds.length];

    // Describes the surface as one Apple CbYCrY image of unsigned normalised bytes, so a single
    // image carries the packed 4:2:2 data.
    cl_image_format imgFormat = ((cl_image_format) STDLib.allocateStruct(cl_image_format
        .class).get()).gc();
    imgFormat.image_channel_order(cl_channel_order.CL_CbYCrY_APPLE);
    imgFormat.image_channel_data_type(cl_channel_type.CL_UNORM_INT8);

    cl_image_desc img_desc = ((cl_image_desc) STDLib.allocateStruct(cl_image_desc
        .class).get()).gc();
    img_desc.image_type(cl_mem_object_type.CL_MEM_OBJECT_IMAGE2D);
    img_desc.image_width(fp.getWidth());
    img_desc.image_height(fp.getHeight());
    // Row pitch comes from plane 0 of the frame, not from width, to allow padded rows.
    img_desc.image_row_pitch(fp.getBytesPerRow(0));

    // Zero-terminated properties naming the IOSurface and its plane 0.
    LongPointer availProps = LongPointer.allocate(5).collect();
    availProps.writeFrom(new long[]{
        CL.IOSURFACE_REF, surface.getPeer(),
        CL.IOSURFACE_PLANE, 0,
        0
    });

    // Only index 0 receives an image on this path.
    clImages[0] = CL.createImage(context, cl_mem_flags.CL_MEM_READ_ONLY, imgFormat.ptr, img_desc
        .ptr, availProps);
    return clImages;
  }

  private cl_mem[] wrapTextures(MediaBuffer frame) {
    cl_mem[] clImages;
    clImages = new cl_mem[textureIds.length];
    for (int i = 0; i < clImages.length; ++i) {
      // Each texture is bound before wrapping it as an OpenCL image at mip level 0.
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, textureIds[i]);
      clImages[i] = CL.createFromGLTexture(context, cl_mem_flags.CL_MEM_READ_ONLY.value(),
          TextureTarget.GL_TEXTURE_RECTANGLE_ARB.glValue, 0,
          textureIds[i]);
    }
    // Unbinding afterwards leaves no rectangle texture bound for later GL code.
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
    return clImages;
  }

  @Override
  public void setFrameHandler(FrameFilter handler) {
    listener.set(handler);
  }

  @Override
  public void release() {
    if (sumKernel != null) {
      CL.releaseKernel(sumKernel);
      sumKernel = null;
    }
    if (histogramKernel != null) {
      CL.releaseKernel(histogramKernel);
      histogramKernel = null;
    }
    if (program != null) {
      CL.releaseProgram(program);
      program = null;
    }
    if (inputBuffer != null) {
      CL.releaseMemObject(inputBuffer);
      inputBuffer = null;
    }
    if (binsBuffer != null) {
      CL.releaseMemObject(binsBuffer);
      binsBuffer = null;
    }
    if (partialBuffer != null) {
      CL.releaseMemObject(partialBuffer);
      partialBuffer = null;
    }
    if (queue != null) {
      CL.releaseCommandQueue(queue);
      queue = null;
    }
    if (context != null) {
      CL.releaseContext(context);
      context = null;
    }
    if (device != null) {
      CL.releaseDevice(device);
      device = null;
    }
  }
}
