/*
 * Computes red, green, blue and luma histograms of video frames on the GPU with OpenCL, sharing
 * images with the current CGL OpenGL context. configure() first tears down any earlier state, then
 * builds the context, queue, program, kernels and buffers sized for the stream, and uploads the
 * YUV-to-RGB matrix. process() wraps each frame's GL texture or IOSurface as a CL image and runs
 * the histogram kernel into per-work-group partial counts. A second kernel sums those counts, and
 * the result is read back, split into four arrays and handed to the consumer. configure() must run
 * while the right CGL context is current and before process(), which otherwise passes frames
 * through unchanged.
 */
package de.lanteno.media.player.glconvert;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLDevice;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes;
import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.ColorMatrices;
import de.lanteno.media.av.YuvScale;
import de.lanteno.media.av.PixelFormatInfo;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.ColorStandard;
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
import de.lanteno.media.av.opengl.GLTextureTarget;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.player.FrameProcessor;
import de.lanteno.media.player.HistogramConsumer;
import de.lanteno.media.player.gpu.GlTextureProvider;
import de.lanteno.media.player.gpu.AbstractGpuProcessor;
import de.lanteno.process.Platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistogramProcessor extends AbstractGpuProcessor implements FrameProcessor {

  private static final String INCLUDE_SOURCE_PATH = "de/lanteno/media/player/hwaccel/include_functions.cl";
  private static final String HISTOGRAM_SOURCE_PATH = "de/lanteno/media/player/hwaccel/histogram.cl";
  /**
   * Four channels of 512 bins each; the sum kernel launches one work item per bin per channel, 4 *
   * 512 = 2048.
   */
  private static final int CHANNEL_COUNT = 4;
  private static final int BIN_COUNT = 512;

  private Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Atomic so the consumer can be swapped from another thread; process() reads it once per frame,
   * and null disables histogram work.
   */
  private AtomicReference<HistogramConsumer> sink = new AtomicReference<>();

  private cl_context context;
  private cl_device_id device;
  private cl_command_queue queue;
  private cl_program program;
  private cl_kernel histogramKernel;
  private cl_kernel sumKernel;
  private cl_mem inputBuffer;
  private cl_mem histogramBuffer;
  /**
   * Holds one set of channel rows per work group of the histogram kernel; the sum kernel folds
   * them into histogramBuffer.
   */
  private cl_mem partialBuffer;
  private int[] glTextures;
  private ByteBuffer resultBuffer;
  /**
   * Launch sizes computed once in configure() and reused for every frame.
   */
  long[] globalSize = new long[2];
  long[] localSize = new long[2];
  long[] sumGlobalSize = new long[1];
  long[] sumLocalSize = new long[1];

  /**
   * The readback buffer is allocated once and uses native byte order, so asIntBuffer() reads the
   * ints the kernel wrote.
   */
  public HistogramProcessor() {
    // one row of BIN_COUNT + 1 ints per channel
    this.resultBuffer = STDLib.calloc(CHANNEL_COUNT * (BIN_COUNT + 1L) * Library.SIZEOF_INT, 1).asByteBuffer(CHANNEL_COUNT * (BIN_COUNT + 1L) * Library.SIZEOF_INT).order(ByteOrder.nativeOrder());
  }

  /**
   * Needs an unrestricted platform, the system property enableCLHistogram set to true, and a
   * qualifying GPU on the first OpenCL platform.
   */
  public static boolean isSupported() {
    return (!Platform.isRestricted()) && Boolean.getBoolean("enableCLHistogram") && findGpuDevice(CL.getPlatformIds().get(0)) != null;
  }

  /**
   * Returns the first GPU device whose space-separated extension list contains both GL sharing and
   * local 32-bit atomics, or null if there is none.
   */
  private static cl_device_id findGpuDevice(cl_platform_id platform) {
    for (cl_device_id deviceId : CL.getDeviceIds(platform, cl_device_type.CL_DEVICE_TYPE_GPU)) {
      String extensions = CL.getDeviceInfoString(deviceId, cl_device_info.CL_DEVICE_EXTENSIONS);
      String[] giList = extensions.split(" ");
      boolean foundGlSharing = false;
      boolean foundAtomics = false;
      for (String gi : giList) {
        if ("cl_APPLE_gl_sharing".equals(gi)) {
          foundGlSharing = true;
        }
        if ("cl_khr_local_int32_base_atomics".equals(gi)) {
          foundAtomics = true;
        }
        // Checked inside the loop so the search stops as soon as both extensions have been seen,
        // in either order.
        if (foundGlSharing && foundAtomics) {
          return deviceId;
        }
      }
    }
    return null;
  }

  /**
   * Must be called with the target CGL context current, because its share group and virtual screen
   * select the OpenCL context and device.
   */
  @Override
  public MediaStream configure(MediaStream streamInfo) {
    // Releasing earlier resources first lets configure() be called again for a new stream without
    // leaking; the early return below therefore leaves context null.
    dispose();
    GlTextureProvider textureProvider = streamInfo.get(GlTextureProvider.class);
    if (PixelFormat.GBRP12LE == streamInfo.getPixelFormat() || PixelFormat.GBRP10LE == streamInfo.getPixelFormat()) {
      return streamInfo;
    }
    // Only one texture is tracked, so each frame binds at most one source image, at kernel
    // argument 6.
    glTextures = new int[] { textureProvider.getTextureId() };
    cl_platform_id platform = CL.getPlatformIds().get(0);
    CGLTypes.CGLContextObj cglContext = CGLCurrent.CGLGetCurrentContext();
    CGLDevice.CGLShareGroupObj cglShareGroup = CGLDevice.CGLGetShareGroup(cglContext);
    // Zero-terminated key/value list naming the platform and the GL share group; it is freed in
    // the finally block even if context creation throws.
    LongPointer properties = LongPointer.of(cl_context_properties.CL_CONTEXT_PLATFORM.value(), platform.getPeer(),
        cl_context_properties.CL_CONTEXT_PROPERTY_USE_CGL_SHAREGROUP_APPLE.value(), cglShareGroup.getPeer(), 0L );
    try {
      this.context = CL.createContext(properties, 0, null, null);
    } finally {
      STDLib.free(properties);
    }
    // The device driving the current virtual screen is used here, not the one found by
    // findGpuDevice().
    this.device = CL.getGLContextDevice(context, cglContext, CL.CURRENT_VIRTUAL_SCREEN_DEVICE);
    if (log.isDebugEnabled()) {
      String name = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_NAME);
      String version = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_VERSION);
      log.debug("Using gpuDevice {} ({})", name, version);
    }


    // Profiling is enabled only at trace level, where process() reads event timestamps.
    if (log.isTraceEnabled()) {
      this.queue = CL.createCommandQueue(context, device, cl_command_queue_properties.CL_QUEUE_PROFILING_ENABLE);
    } else {
      this.queue = CL.createCommandQueue(context, device);
    }
    this.program = CL.createProgramWithSource(context, loadSource(INCLUDE_SOURCE_PATH), loadSource(HISTOGRAM_SOURCE_PATH));
    // The program is always built with the RGB variant of kernelVariant().
    CL.buildProgram(program, device, "-D" + kernelVariant(PixelFormat.RGBA));
    this.histogramKernel = CL.createKernel(program, "histogram");
    this.sumKernel = CL.createKernel(program, "histogram_sum_partial_results");
    this.histogramBuffer = CL.createBuffer(context, CHANNEL_COUNT * (BIN_COUNT + 1L) * Library.SIZEOF_INT, cl_mem_flags.CL_MEM_WRITE_ONLY, cl_mem_flags.CL_MEM_HOST_READ_ONLY);
    int planeWidth = streamInfo.getWidth();
    int planeHeight = streamInfo.getHeight();
    // split the kernel's maximum work group size into a 2D local size
    long pixelsPerWorkgroup = CL.getKernelWorkGroupInfo(histogramKernel, device, cl_kernel_work_group_info.CL_KERNEL_WORK_GROUP_SIZE);
    // Example: a work group limit of 256 gives 16x16, 512 gives 32x16, and 2048 gives 64x32.
    if (pixelsPerWorkgroup <= 256) {
      localSize[0] = 16;
      localSize[1] = pixelsPerWorkgroup / 16;
    } else if (pixelsPerWorkgroup <= 1024) {
      localSize[0] = pixelsPerWorkgroup / 16;
      localSize[1] = 16;
    } else {
      localSize[0] = pixelsPerWorkgroup / 32;
      localSize[1] = 32;
    }
    // Rounds up to whole work groups. For 1920x1080 with 16x16, that is 120 x 68 groups, so
    // workgroupCount is 8160 and the global size becomes 1920x1088, covering every pixel.
    globalSize[0] = (planeWidth + localSize[0] - 1)/ localSize[0];
    globalSize[1] = (planeHeight + localSize[1] - 1) / localSize[1];
    int workgroupCount = (int) (globalSize[0] * globalSize[1]);
    globalSize[0] *= localSize[0];
    globalSize[1] *= localSize[1];
    PixelFormatInfo pixFormat = PixelFormatInfo.of(streamInfo.getPixelFormat(), ColorRange2.of(streamInfo.getColorRange()));
    // An 8-bit source uses the full 8-bit scale and every other depth uses the 10-bit scale; both
    // the matrix and the multiplier below depend on this choice.
    YuvScale yuvScale = pixFormat.getBitDepth() == 8 ? YuvScale.FULL_8 : YuvScale.FULL_10;
    float[] yuvDecoding = ColorMatrices.yuvToRgb(ColorStandard.of(streamInfo.getColorSpace()), pixFormat, yuvScale);
    FloatPointer yuvMatrix = FloatPointer.of(yuvDecoding);
    this.inputBuffer = CL.createBuffer(context, yuvDecoding.length * Library.SIZEOF_FLOAT, cl_mem_flags.CL_MEM_READ_ONLY);
    // The write is blocking, so the native copy of the matrix can be released on the next line.
    CL.enqueueWriteBuffer(queue, inputBuffer, true, 0, yuvMatrix.asByteBuffer(yuvDecoding.length * Library.SIZEOF_FLOAT));
    STDLib.release(yuvMatrix);
    CL.setKernelArg(histogramKernel, 0, inputBuffer);
    // levels of the source format and of the full 8-bit target range
    CL.setKernelArg(histogramKernel, 1, pixFormat.getBlackLevel());
    CL.setKernelArg(histogramKernel, 2, pixFormat.getWhiteLevel());
    CL.setKernelArg(histogramKernel, 3, YuvScale.FULL_8.getBlackLevel());
    // The kernel receives 64 for the 10-bit scale and 1.0 otherwise.
    float multiplier = 1.0f;
    if (yuvScale.getBitDepth() == 10) {
      multiplier = 64f;
    }
    CL.setKernelArg(histogramKernel, 4, multiplier);
    // Sized by workgroupCount, so a new frame size needs a new configure() call.
    this.partialBuffer = CL.createBuffer(context, workgroupCount * (BIN_COUNT + 1) * CHANNEL_COUNT * Library.SIZEOF_INT, cl_mem_flags.CL_MEM_READ_WRITE);
    CL.setKernelArg(histogramKernel, 5, partialBuffer);

    sumGlobalSize[0] = BIN_COUNT * CHANNEL_COUNT;
    // The sum kernel runs with the largest work group size the device allows for it.
    sumLocalSize[0] = CL.getKernelWorkGroupInfo(sumKernel, device, cl_kernel_work_group_info.CL_KERNEL_WORK_GROUP_SIZE);
    CL.setKernelArg(sumKernel, 0, partialBuffer);
    CL.setKernelArg(sumKernel, 1, workgroupCount);
    CL.setKernelArg(sumKernel, 2, histogramBuffer);
    return streamInfo;
  }

  /**
   * Maps a pixel format to the preprocessor symbol that selects a kernel code path; any other
   * format throws IllegalArgumentException.
   */
  private String kernelVariant(PixelFormat pf) {
    switch (pf) {
      case NV12:
      case NV21:
        return "nv12_nv21";
      case UYVY422:
        return "uyvy";
      case RGB24:
      case BGR24:
      case ARGB:
      case RGBA:
      case BGRA:
      case RGB0:
        return "_rgb";
      case YUV411P:
      case YUV420P:
      case YUV422P:
      case YUV444P:
      case YUV420P10LE:
      case YUV422P10LE:
      case YUV444P10LE:
        return "yuv_planar";
      default:
        throw new IllegalArgumentException("Unsupported pixel format: " + pf);
    }
  }

  /**
   * Returns the retained frame in every case; the histogram is a side effect sent to the consumer.
   */
  @Override
  public AvProfiler process(AvProfiler rgbFrame) {
    HistogramConsumer consumer = sink.get();
    // Skips all GPU work when configure() built no context, when no consumer is set, or when the
    // consumer rejects this frame.
    if (context == null || consumer == null || !consumer.accepts(rgbFrame.get(FrameInfo2.class))) {
      return rgbFrame.retain();
    }
    FrameInfo2 frameInfo = rgbFrame.get(FrameInfo2.class);
    PixelFormat pixelFormat = frameInfo.getPixelFormat();

    Pointer sourceObjects = null;
    cl_mem[] clSourceObjs;
    // UYVY frames are read straight from their IOSurface, so they need no GL acquire or release.
    if (pixelFormat == PixelFormat.UYVY422) {
      clSourceObjs = wrapIoSurface(rgbFrame);
    } else {
      clSourceObjs = wrapGlTextures(rgbFrame);

      // Pending GL commands must be submitted before OpenCL acquires the shared textures, or the
      // kernel could read stale contents.
      GL.flush();
      // A native array of cl_mem handles, required by the acquire and release calls.
      sourceObjects = STDLib.calloc(clSourceObjs.length, Library.SIZEOF_POINTER).asPointer(cl_mem.class);
      for (int i = 0; i < clSourceObjs.length; i++) {
        sourceObjects.set(i, clSourceObjs[i]);
      }

      CL.clEnqueueAcquireGLObjects(queue, clSourceObjs.length, sourceObjects, 0, null, null);
    }
    // Source images start at argument 6, after the six arguments fixed in configure().
    for (int i = 0; i < clSourceObjs.length; i++) {
      CL.setKernelArg(histogramKernel, 6 + i, clSourceObjs[i]);
    }
    // the event is only used for profiling output
    Pointer event = null;
    if (log.isTraceEnabled()) {
      // Draining the queue first keeps earlier work out of the timestamps; one event slot is
      // reused for both kernels and freed after the second.
      CL.finish(queue);
      event = STDLib.calloc(1, Library.SIZEOF_POINTER).asPointer(cl_event.class);
    }

    // Each work group counts its pixels into its own slice of partialBuffer.
    CL.enqueueNDRangeKernel(queue, histogramKernel, globalSize, localSize, event);
    if (log.isTraceEnabled()) {
      assert event != null;
      CL.finish(queue);
      CL.waitForEvents(1, event);
      long queued = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_QUEUED);
      long submit = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_SUBMIT);
      long start = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_START);
      long end = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_END);
      log.trace("clEnqueueNDRangeKernel(histogram) execTime: {} ms, waitTime: {} ms",
          (end - start) / 1e6, ((submit - queued) / 1e6) + (start - submit) / 1e6);
    }
    if (log.isTraceEnabled()) {
      CL.finish(queue);
    }
    // Runs after the histogram kernel on the same queue, summing workgroupCount partial rows per
    // bin into histogramBuffer.
    CL.enqueueNDRangeKernel(queue, sumKernel, sumGlobalSize, sumLocalSize, event);
    if (log.isTraceEnabled()) {
      assert event != null;
      CL.finish(queue);
      CL.waitForEvents(1, event);
      long queued = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_QUEUED);
      long submit = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_SUBMIT);
      long start = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_START);
      long end = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_END);
      log.trace("clEnqueueNDRangeKernel(histogram_sum) execTime: {} ms, waitTime: {} ms",
          (end - start) / 1e6, ((submit - queued) / 1e6) + (start - submit) / 1e6);
      STDLib.free(event);
    }

    // A blocking read, so resultBuffer holds the final counts before the GL objects are released.
    CL.enqueueReadBuffer(queue, histogramBuffer, true, 0, resultBuffer);
    if (sourceObjects != null) {
      CL.clEnqueueReleaseGLObjects(queue, clSourceObjs.length, sourceObjects, 0, null, null);
      STDLib.release(sourceObjects);
    }

    // The CL images were created for this frame only, so they are released on every call.
    for (int i = 0; i < clSourceObjs.length; i++) {
      CL.releaseMemObject(clSourceObjs[i]);
    }
    // Waits until the release commands have completed before the frame is returned.
    CL.finish(queue);

    // Reads four consecutive 512-int arrays from the start of the buffer, in red, green, blue,
    // luma order.
    resultBuffer.rewind();
    IntBuffer resultIntBuffer = resultBuffer.asIntBuffer();
    int[] reds = new int[BIN_COUNT];
    resultIntBuffer.get(reds);
    int[] greens = new int[BIN_COUNT];
    resultIntBuffer.get(greens);
    int[] blues = new int[BIN_COUNT];
    resultIntBuffer.get(blues);
    int[] lumas = new int[BIN_COUNT];
    resultIntBuffer.get(lumas);
    HistogramResult result = new HistogramResult(reds, greens, blues, lumas);

    consumer.onHistogram(result);

    return rgbFrame.retain();
  }

  /**
   * Wraps plane 0 of the frame's IOSurface as an 8-bit CbYCrY 2D image; only the first array slot
   * is filled.
   */
  private cl_mem[] wrapIoSurface(AvProfiler yuvFrame) {
    FrameInfo2 frameInfo = yuvFrame.get(FrameInfo2.class);
    IOSurfaceRef ioSurface = yuvFrame.get(IOSurfaceRef.class);
    cl_mem[] clSourceObjs = new cl_mem[glTextures.length];

    cl_image_format imageFormat = STDLib.allocStruct(cl_image_format.class).get();
    cl_image_desc imageDescription = STDLib.allocStruct(cl_image_desc.class).get();
    // Five slots: two key/value pairs and a terminating zero.
    LongPointer properties = LongPointer.allocate(5);
    try {
      imageFormat.image_channel_order(cl_channel_order.CL_CbYCrY_APPLE);
      imageFormat.image_channel_data_type(cl_channel_type.CL_UNORM_INT8);
      imageDescription.image_type(cl_mem_object_type.CL_MEM_OBJECT_IMAGE2D);
      imageDescription.image_width(frameInfo.getWidth());
      imageDescription.image_height(frameInfo.getHeight());
      // Uses the surface's real row stride, which can be wider than width times bytes per pixel.
      imageDescription.image_row_pitch(frameInfo.getStride(0));

      properties.setAll(new long[] { CL.IOSURFACE_REF, ioSurface.getPeer(),
          CL.IOSURFACE_PLANE, 0L,
          0L });
      clSourceObjs[0] = CL.createImage(context, cl_mem_flags.CL_MEM_READ_ONLY, imageFormat.ptr, imageDescription.ptr, properties);
    } finally {
      STDLib.release(imageFormat);
      STDLib.release(imageDescription);
      STDLib.free(properties);
    }
    return clSourceObjs;
  }

  /**
   * Creates a read-only CL image from mip level 0 of each tracked rectangle texture.
   */
  private cl_mem[] wrapGlTextures(AvProfiler rgbFrame) {
    cl_mem[] clSourceObjs = new cl_mem[glTextures.length];
    for (int i = 0; i < clSourceObjs.length; i++) {
      GL.bindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, glTextures[i]);
      clSourceObjs[i] =
          CL.createFromGLTexture(context, cl_mem_flags.CL_MEM_READ_ONLY.value(),
              GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB.glEnum, 0, glTextures[i]);
    }
    // Unbinding restores the default binding so later GL code does not find this texture bound.
    GL.bindTexture(GLTextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);
    return clSourceObjs;
  }

  /**
   * Takes effect from the next process() call.
   */
  @Override
  public void setConsumer(HistogramConsumer histogramConsumer) {
    sink.set(histogramConsumer);
  }

  /**
   * Releases in dependency order, kernels before program and everything before the context;
   * nulling each field makes repeated calls harmless and makes process() pass frames through.
   */
  @Override
  public void dispose() {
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
    if (histogramBuffer != null) {
      CL.releaseMemObject(histogramBuffer);
      histogramBuffer = null;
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
