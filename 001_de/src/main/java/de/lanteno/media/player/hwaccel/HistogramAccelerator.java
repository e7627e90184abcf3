/*
 * Computes per-channel histograms of video frames on the GPU with OpenCL, sharing the current CGL
 * (OpenGL) context so that frame textures can be read on the device without copying them to the
 * host. render first tears down any earlier OpenCL state, then builds a context, command queue,
 * program, two kernels and device buffers sized from the stream's dimensions and color setup. For
 * each frame, renderBuffer wraps the frame as OpenCL memory objects, runs the histogram kernel and
 * then the summing kernel, reads the totals back and hands a HistogramResult to the registered
 * FrameAcceptor. Until render has built a context, clContext is null and frames pass through
 * untouched.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.opengl.CGLCurrent;
import de.lanteno.apple.frameworks.jni.opengl.CGLDevice;
import de.lanteno.apple.frameworks.jni.opengl.CGLDevice.CGLShareGroupObj;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLContextObj;
import de.lanteno.jni.FloatPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.RangeConversion;
import de.lanteno.media.av.RangeConversion.ChannelRange;
import de.lanteno.media.av.RangeConversion.PixelRange;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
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
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.ListenerRegistrar;
import de.lanteno.media.player.FrameAcceptor;
import de.lanteno.media.player.render.AbstractRenderProgram;
import de.lanteno.media.player.render.Index;
import de.lanteno.process.Platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistogramAccelerator extends AbstractRenderProgram implements ListenerRegistrar {

  /**
   * Bins per channel. Device buffers reserve BIN_COUNT + 1 slots per channel, but renderBuffer
   * copies out only four consecutive runs of BIN_COUNT ints, starting at the beginning of the
   * result.
   */
  private static final int BIN_COUNT = 512;

  /**
   * Four histograms are read back, in the order r, g, b, y.
   */
  private static final int CHANNEL_COUNT = 4;

  private static final String INCLUDE_SOURCE_PATH = "de/lanteno/media/player/hwaccel/include_functions.cl";

  private static final String HISTOGRAM_SOURCE_PATH = "de/lanteno/media/player/hwaccel/histogram.cl";

  private Logger log = LoggerFactory.getLogger(getClass());

  /**
   * renderBuffer reads this once per frame into a local, so a concurrent addListener takes effect
   * from the next frame on.
   */
  private AtomicReference<FrameAcceptor> listener = new AtomicReference<FrameAcceptor>();

  private cl_context clContext;

  private cl_kernel histogramKernel, sumKernel;

  /**
   * NDRange for the histogram kernel: the pixel dimensions rounded up to whole multiples of
   * localSize.
   */
  long[] globalSize = new long[2];

  /**
   * 2D work-group shape derived from the histogram kernel's maximum work-group size. The two sum
   * sizes below are the 1D equivalents for sumKernel.
   */
  long[] localSize = new long[2];
  long[] sumGlobalSize = new long[1];
  long[] sumLocalSize = new long[1];

  /**
   * OpenGL texture names taken from the stream's Index. The array length sets how many memory
   * objects are created per frame, which is one here.
   */
  private int[] glTextures;

  private cl_device_id device;

  private cl_command_queue commandQueue;

  private cl_program program;

  /**
   * Device buffer that receives the summed histograms. Kernels may only write it and the host may
   * only read it; it has the same size as resultBuffer.
   */
  private cl_mem hostBuffer;

  /**
   * Partial histograms, one block of CHANNEL_COUNT * (BIN_COUNT + 1) ints per work group, which
   * sumKernel adds into hostBuffer.
   */
  private cl_mem histogramBuffer;

  /**
   * Zeroed host memory reused for every frame. It uses native byte order so that asIntBuffer reads
   * the device ints as they were copied in.
   */
  private ByteBuffer resultBuffer = STDLib.calloc(CHANNEL_COUNT * (BIN_COUNT + 1L) * Library.intSize, 1L).asByteBuffer(CHANNEL_COUNT * (BIN_COUNT + 1L) * Library.intSize).order(ByteOrder.nativeOrder());

  private cl_mem inputBuffer;

  /**
   * Requires a non-Windows platform, the system property enableCLHistogram set to true, and a
   * suitable GPU on the first OpenCL platform. Because && short-circuits, OpenCL is queried only
   * after the first two checks pass.
   */
  public static boolean isSupported() {
    return !Platform.isWindows()
      && Boolean.getBoolean("enableCLHistogram")
      && findGpuDevice(CL.getPlatformIDs().get(0)) != null;
  }

  /**
   * Returns the first GPU whose space-separated extension list contains both cl_APPLE_gl_sharing
   * and cl_khr_local_int32_base_atomics, in either order, or null if no GPU has both.
   */
  private static cl_device_id findGpuDevice(cl_platform_id platform) {
    for (cl_device_id device : CL.getDeviceIDs(platform, cl_device_type.CL_DEVICE_TYPE_GPU)) {
      String[] extensions = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_EXTENSIONS).split(" ");

      boolean glSupport = false;
      boolean localInt32 = false;

      for (String e : extensions) {
        if ("cl_APPLE_gl_sharing".equals(e))
          glSupport = true;

        if ("cl_khr_local_int32_base_atomics".equals(e))
          localInt32 = true;

        if (glSupport && localInt32) {
          return device;
        }
      }
    }
    return null;
  }

  @Override
  public VideoStream render(VideoStream stream) {
    // Releases the previous stream's OpenCL objects. For the GBRP formats rejected below, this
    // leaves clContext null, so renderBuffer passes those frames through.
    dispose();

    Index index = stream.unwrap(Index.class);

    if (PixelFormat.GBRP12LE == stream.getPixelFormat()
      || PixelFormat.GBRP10LE == stream.getPixelFormat()) {
      return stream;
    }

    this.glTextures = new int[]{index.getIndex()};

    cl_platform_id platform = CL.getPlatformIDs().get(0);

    // A CGL context must be current on the calling thread; its share group lets the OpenCL context
    // see that context's GL textures.
    CGLContextObj cglContext = CGLCurrent.CGLGetCurrentContext();
    CGLShareGroupObj shareGroup = CGLDevice.CGLGetShareGroup(cglContext);

    // Key/value property list terminated by a 0 entry.
    LongPointer prop = LongPointer.allocateValues(
      cl_context_properties.CL_CONTEXT_PLATFORM.value(),
      platform.getPeer(),
      cl_context_properties.CL_CONTEXT_PROPERTY_USE_CGL_SHAREGROUP_APPLE.value(),
      shareGroup.getPeer(),
      0L
    );
    try {
      clContext = CL.createContext(prop, 0, null, null);
    } finally {
      STDLib.release(prop);
    }

    // Uses the device driving the GL context's current virtual screen, which need not be the
    // device findGpuDevice picked.
    device = CL.getGLContextDevice(clContext, cglContext, CL.CL_CGL_DEVICE_FOR_CURRENT_VIRTUAL_SCREEN_APPLE);

    if (log.isDebugEnabled()) {
      String name = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_NAME);
      String version = CL.getDeviceInfoString(device, cl_device_info.CL_DEVICE_VERSION);
      log.debug("Using gpuDevice {} ({})", name, version);
    }

    // Profiling is enabled only at trace level, because renderBuffer reads event timestamps only
    // then.
    if (log.isTraceEnabled()) {
      commandQueue = CL.createCommandQueue(clContext, device, new cl_command_queue_properties[]{cl_command_queue_properties.CL_QUEUE_PROFILING_ENABLE});
    } else {
      commandQueue = CL.createCommandQueue(clContext, device, new cl_command_queue_properties[0]);
    }

    program = CL.createProgramWithSource(clContext, loadResource(INCLUDE_SOURCE_PATH), loadResource(HISTOGRAM_SOURCE_PATH));
    // The build define is always the RGBA suffix, -D_rgb, whatever the stream's pixel format is.
    CL.buildProgram(program, device, "-D" + channelSuffix(PixelFormat.RGBA));

    histogramKernel = CL.createKernel(program, "histogram");
    sumKernel = CL.createKernel(program, "histogram_sum_partial_results");

    hostBuffer = CL.createBuffer(clContext, CHANNEL_COUNT * (BIN_COUNT + 1L) * Library.intSize, cl_mem_flags.CL_MEM_WRITE_ONLY, cl_mem_flags.CL_MEM_HOST_READ_ONLY);

    int width = stream.getWidth();
    int height = stream.getHeight();

    long localWorkSize = CL.getKernelWorkGroupInfo(histogramKernel, device, cl_kernel_work_group_info.CL_KERNEL_WORK_GROUP_SIZE);
    // split the kernel's maximum work group size into a 2D local work size
    if (localWorkSize <= 256) {
      localSize[0] = 16L;
      localSize[1] = localWorkSize / localSize[0];
    } else if (localWorkSize <= 1024) {
      localSize[0] = localWorkSize / 16L;
      localSize[1] = 16L;
    } else {
      localSize[0] = localWorkSize / 32L;
      localSize[1] = 32L;
    }

    // global size must be integer multiple of local size
    globalSize[0] = (width + (localSize[0] - 1)) / localSize[0];
    // Each size here is first a ceiling-divided group count. For example, 1920x1080 with a 16x16
    // local size gives 120 x 68 groups, because (1080 + 15) / 16 = 68.
    globalSize[1] = (height + (localSize[1] - 1)) / localSize[1];

    // Each work group gets its own partial-histogram slot; in the example above that is 120 * 68 =
    // 8160 slots.
    int bufferElementCount = (int) (globalSize[0] * globalSize[1]); // num of carrier elements to store partial result of each group

    // Group counts are turned back into work items, for example 1920 x 1088. The range can
    // therefore extend past the image by up to localSize - 1 in each direction.
    globalSize[0] *= localSize[0];
    globalSize[1] *= localSize[1];

    PixelRange colorRangeLayout = PixelRange.fromFormat(stream.getPixelFormat(), ColorRange2.orDefault(stream.getColorRange()));
    // The conversion targets full 8-bit range for 8-bit sources and full 10-bit range for
    // everything else.
    ChannelRange colorRange = colorRangeLayout.getBitDepth() == 8 ? ChannelRange.FULL_8 : ChannelRange.FULL_10;

    ColorMatrix colorMatrix = ColorMatrix.orDefault(stream.getColorMatrix());
    float[] coefficients = RangeConversion.computeMatrix(colorMatrix, colorRangeLayout, colorRange);

    FloatPointer inputData = FloatPointer.of(coefficients);
    this.inputBuffer = CL.createBuffer(clContext, coefficients.length * Library.floatSize, cl_mem_flags.CL_MEM_READ_ONLY);
    // The write is blocking, so inputData can be freed right after it.
    CL.enqueueWriteBuffer(commandQueue, inputBuffer, true, 0L, inputData.asByteBuffer(coefficients.length * Library.floatSize));
    STDLib.free(inputData);

    // Arguments 0 to 5 are fixed per stream; renderBuffer binds the frame images from index 6
    // upward.
    CL.setKernelArg(histogramKernel, 0, inputBuffer);
    CL.setKernelArgFloat(histogramKernel, 1, colorRangeLayout.getBlackLevelNormalized());
    CL.setKernelArgFloat(histogramKernel, 2, colorRangeLayout.getChromaCenterNormalized());
    CL.setKernelArgFloat(histogramKernel, 3, ChannelRange.FULL_8.getBlackLevelNormalized()); // offset
    float chromaScale = 1f;
    // The chroma scale is 64 when the target range is 10-bit and 1 otherwise.
    if (colorRange.getBitDepth() == 10) {
      chromaScale = 64f;
    }
    CL.setKernelArgFloat(histogramKernel, 4, chromaScale);

    // Counted in ints. For example, 8160 groups * 513 * 4 = 16,744,320 ints, about 67 MB once
    // multiplied by intSize.
    int bufferSize = bufferElementCount * (BIN_COUNT + 1) * CHANNEL_COUNT;
    histogramBuffer = CL.createBuffer(clContext, bufferSize * Library.intSize, cl_mem_flags.CL_MEM_READ_WRITE);
    CL.setKernelArg(histogramKernel, 5, histogramBuffer);

    // The sum kernel runs one work item per bin per channel, 2048 in total, with its own maximum
    // work-group size as the local size.
    sumGlobalSize[0] = CHANNEL_COUNT * BIN_COUNT;
    sumLocalSize[0] = CL.getKernelWorkGroupInfo(sumKernel, device, cl_kernel_work_group_info.CL_KERNEL_WORK_GROUP_SIZE);

    CL.setKernelArg(sumKernel, 0, histogramBuffer);
    // Tells the sum kernel how many partial results to add for each bin.
    CL.setKernelArgInt(sumKernel, 1, bufferElementCount);
    CL.setKernelArg(sumKernel, 2, hostBuffer);

    return stream;
  }

  private String channelSuffix(PixelFormat pixelFormat) {
    switch (pixelFormat) {
      case ARGB:
      case RGBA:
      case RGB0:
      case BGRA:
      case RGB24:
      case BGR24:
        return "_rgb";
      case UYVY422:
        return "uyvy";
      case NV12:
      case NV21:
        return "nv12_nv21";
      case YUV420P:
      case YUV420P10LE:
      case YUV422P:
      case YUV422P10LE:
      case YUV444P:
      case YUV444P10LE:
      case YUV411P:
        return "yuv_planar";
      default:
        throw new IllegalArgumentException("Unsupported pixel format: " + pixelFormat);
    }
  }

  @Override
  public MediaBuffer renderBuffer(MediaBuffer buffer) {
    FrameAcceptor listener = this.listener.get();
    // Frames pass through unchanged when there is no context, no listener, or the listener
    // declines them. Every path returns a retained buffer.
    if (clContext == null || listener == null || !listener.accept(buffer.getMetadata(FrameParameters.class))) {
      return buffer.retain();
    }

    PixelFormat pixelFormat = buffer.getMetadata(FrameParameters.class).getPixelFormat();

    cl_mem[] clBuffers = null;
    Pointer mems = null;
    // UYVY422 frames are wrapped straight from their IOSurface. Other formats go through the GL
    // textures, so GL.flush runs first to submit pending GL work before OpenCL acquires the
    // textures.
    if(pixelFormat == PixelFormat.UYVY422) {
      clBuffers = createImageFromSurface(buffer);
    } else {
      clBuffers = createGlTextures(buffer);
      GL.flush();

      // Native array of cl_mem handles, used for both the acquire and the release calls.
      mems = STDLib.calloc(clBuffers.length, Library.pointerSize).asPointer(cl_mem.class);
      for (int i = 0; i < clBuffers.length; i++) {
        mems.set(i, clBuffers[i]);
      }
      CL.clEnqueueAcquireGLObjects(commandQueue, clBuffers.length, mems, 0, null, null);
    }

    for (int i = 0; i < clBuffers.length; i++) {
      CL.setKernelArg(histogramKernel, 6 + i, clBuffers[i]);
    }

    // The event is allocated only at trace level; otherwise null is passed and no event is
    // returned.
    Pointer event = null;
    if(log.isTraceEnabled()) {
      // Draining the queue first means the profiling covers this kernel alone.
      CL.finish(commandQueue);
      event = STDLib.calloc(1L, Library.pointerSize).asPointer(cl_event.class);
    }

    CL.enqueueNDRangeKernel(commandQueue, histogramKernel, globalSize, localSize, event);

    if (log.isTraceEnabled()) {
      assert event != null;
      CL.finish(commandQueue);

      CL.waitForEvents(1, event);
      long queued = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_QUEUED);
      long submitted = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_SUBMIT);
      long start = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_START);
      long end = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_END);
      // Profiling values are in nanoseconds, so dividing by 1e6 gives ms. The wait time covers
      // queued to start.
      log.trace("clEnqueueNDRangeKernel(histogram) execTime: {} ms, waitTime: {} ms", ((end - start) / 1000000.0), ((submitted - (queued)) / 1000000.0 + (start - submitted) / 1000000.0));
    }

    if (log.isTraceEnabled()) {
      CL.finish(commandQueue);
    }

    // The queue is created without out-of-order execution, so this kernel runs after the histogram
    // kernel and sees its partial results. It reuses the same event pointer.
    CL.enqueueNDRangeKernel(commandQueue, sumKernel, sumGlobalSize, sumLocalSize, event);

    if (log.isTraceEnabled()) {
      assert event != null;
      CL.finish(commandQueue);
      CL.waitForEvents(1, event);
      long queued = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_QUEUED);
      long submitted = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_SUBMIT);
      long start = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_START);
      long end = CL.getEventProfilingInfo((cl_event) event.get(), cl_profiling_info.CL_PROFILING_COMMAND_END);
      log.trace("clEnqueueNDRangeKernel(histogram_sum) execTime: {} ms, waitTime: {} ms", ((end - start) / 1000000.0), ((submitted - (queued)) / 1000000.0 + (start - submitted) / 1000000.0));
      // The event is freed only at trace level, since that is the only case where it was
      // allocated.
      STDLib.release(event);
    }

    // Blocking read: resultBuffer is filled when this returns.
    CL.enqueueReadBuffer(commandQueue, hostBuffer, true, 0L, resultBuffer);

    // GL objects are released only after the read, then the handle array is freed. The finish
    // below ensures the releases complete before GL uses the textures again.
    if (mems != null) {
      CL.clEnqueueReleaseGLObjects(commandQueue, clBuffers.length, mems, 0, null, null);
      STDLib.free(mems);
    }
    for (int i = 0; i < clBuffers.length; i++) {
      CL.releaseMemObject(clBuffers[i]);
    }
    CL.finish(commandQueue);

    // Rewinding makes asIntBuffer view the bytes from position 0 in the buffer's native order.
    resultBuffer.rewind();
    IntBuffer data = resultBuffer.asIntBuffer();

    int[] r = new int[BIN_COUNT];
    data.get(r);
    int[] g = new int[BIN_COUNT];
    data.get(g);
    int[] b = new int[BIN_COUNT];
    data.get(b);
    int[] y = new int[BIN_COUNT];
    data.get(y);

    // The histograms go to the listener, and the frame itself is returned unchanged.
    listener.setConverter(new HistogramResult(r, g, b, y));
    return buffer.retain();
  }

  /**
   * Wraps plane 0 of the frame's IOSurface as a read-only 2D OpenCL image with 8-bit CbYCrY
   * channels and row pitch from stride 0. Only slot 0 of the result is filled.
   */
  private cl_mem[] createImageFromSurface(MediaBuffer buffer) {
    FrameParameters pixelBuffer = buffer.getMetadata(FrameParameters.class);
    IOSurfaceRef surfaceRef = buffer.getMetadata(IOSurfaceRef.class);

    cl_mem[] result = new cl_mem[this.glTextures.length];

    cl_image_format clImageFormat = STDLib.allocate(cl_image_format.class).get();
    cl_image_desc clImageDescription = STDLib.allocate(cl_image_desc.class).get();
    LongPointer iOSurfaceProperties = LongPointer.allocateArray(5L);

    try {
      clImageFormat.image_channel_order(cl_channel_order.CL_CbYCrY_APPLE);
      clImageFormat.image_channel_data_type(cl_channel_type.CL_UNORM_INT8);

      clImageDescription.image_type(cl_mem_object_type.CL_MEM_OBJECT_IMAGE2D);
      clImageDescription.image_width(pixelBuffer.getWidth());
      clImageDescription.image_height(pixelBuffer.getHeight());
      clImageDescription.image_row_pitch(pixelBuffer.getStride(0));

      // Zero-terminated key/value list naming the surface and its plane.
      iOSurfaceProperties.writeValues(new long[]{CL.CL_IMAGE_IOSURFACE, surfaceRef.getPeer(), CL.CL_IMAGE_PLANE, 0L, 0L});

      result[0] = CL.createImage(clContext, cl_mem_flags.CL_MEM_READ_ONLY, clImageFormat.ptr, clImageDescription.ptr, iOSurfaceProperties);
    } finally {
      STDLib.freeStruct(clImageFormat);
      STDLib.freeStruct(clImageDescription);
      STDLib.release(iOSurfaceProperties);
    }

    return result;
  }

  /**
   * Binds each texture before creating its OpenCL memory object, then unbinds the rectangle
   * target.
   */
  private cl_mem[] createGlTextures(MediaBuffer buffer) {
    cl_mem[] result = new cl_mem[this.glTextures.length];

    for (int i = 0; i < result.length; i++) {
      GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, glTextures[i]);
      result[i] = CL.createFromGLTexture(clContext, cl_mem_flags.CL_MEM_READ_ONLY.value(), TextureTarget.GL_TEXTURE_RECTANGLE_ARB.value, 0, glTextures[i]);
    }
    GL.bindTexture(TextureTarget.GL_TEXTURE_RECTANGLE_ARB, 0);

    return result;
  }

  /**
   * Keeps a single listener; a new one replaces the previous one.
   */
  @Override
  public void addListener(FrameAcceptor listener) {
    this.listener.set(listener);
  }

  /**
   * Kernels are released before their program and the queue before the context. Fields are nulled
   * so that repeated calls do nothing and renderBuffer falls back to pass-through.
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

    if (hostBuffer != null) {
      CL.releaseMemObject(hostBuffer);
      hostBuffer = null;
    }

    if (histogramBuffer != null) {
      CL.releaseMemObject(histogramBuffer);
      histogramBuffer = null;
    }

    if (commandQueue != null) {
      CL.releaseCommandQueue(commandQueue);
      commandQueue = null;
    }

    if (clContext != null) {
      CL.releaseContext(clContext);
      clContext = null;
    }

    if (device != null) {
      CL.releaseDevice(device);
      device = null;
    }
  }

}
