/*
 * Java facade over native OpenCL calls. The public methods turn enum parameters into their native
 * int values, OR flag arrays into one mask and reduce pointers and ByteBuffers to raw addresses.
 * They then call private natives and wrap the raw handles that come back as typed pointers. A
 * caller goes from platforms to devices, context and command queue, then to buffers, programs and
 * kernels, and releases each handle it created.
 */
package de.lanteno.media.av.opencl.jni;

import com.google.common.collect.ImmutableList;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.apple.frameworks.jni.opengl.CGLTypes.CGLContextObj;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Platform;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Bindings for the OpenCL host API. Each call that fails throws CLException with the call's
 * name and error code; handles come back as the typed pointers of this package.
 */
@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class CL extends Library {

    public static ImmutableList<cl_platform_id> getPlatformIDs() {
        // Each raw platform handle becomes one cl_platform_id, in the order the native call
        // returns them; no platforms give an empty list.
        return Arrays.stream(clGetPlatformIDs0()).mapToObj(cl_platform_id::new).collect(ImmutableList.toImmutableList());
    }

    public static String getPlatformInfo(cl_platform_id platform, cl_platform_info param) {
        // The enum's value() is the header's constant, not its ordinal.
        return clGetPlatformInfo0(platform, param.value());
    }

    public static ImmutableList<cl_device_id> getDeviceIDs(cl_platform_id platform, cl_device_type type) {
        // Builds device ids the same way as platform ids, filtered by the device type's native
        // value.
        return Arrays.stream(clGetDeviceIDs0(platform, type.value())).mapToObj(cl_device_id::new).collect(ImmutableList.toImmutableList());
    }

    public static int getDeviceInfoInt(cl_device_id device, cl_device_info param) {
        return clGetDeviceInfoInt0(device, param.value());
    }

    public static long getDeviceInfoLong(cl_device_id device, cl_device_info param) {
        return clGetDeviceInfoLong0(device, param.value());
    }

    /**
     * Reads count size_t values; a count of 0 reads as many as the device reports.
     */
    public static long[] getDeviceInfoArray(cl_device_id device, cl_device_info param, int count) {
        return clGetDeviceInfoArray0(device, param.value(), count);
    }

    public static String getDeviceInfoString(cl_device_id device, cl_device_info param) {
        return clGetDeviceInfoString0(device, param.value());
    }

    public static cl_context createContext(cl_platform_id platform, cl_device_id device) {
        // A context over exactly one device of the given platform.
        return clCreateContext0(platform, device);
    }

    public static cl_command_queue createCommandQueue(cl_context context, cl_device_id device, cl_command_queue_properties[] properties) {
        // An empty properties array leaves the mask at 0, an in-order queue without profiling; a
        // null array throws from the loop.
        int mask = 0;
        for (cl_command_queue_properties property : properties) {
            mask |= property.value();
        }
        return clCreateCommandQueue0(context, device, mask);
    }

    public static cl_mem createBuffer(cl_context context, long size, cl_mem_flags... flags) {
        // The flags are merged by cl_mem_flags.or into one native value before the call.
        return clCreateBuffer0(context, cl_mem_flags.or(flags).value(), size);
    }

    /** A buffer over size bytes of host memory (with CL_MEM_USE_HOST_PTR the device works on it in place). */
    public static cl_mem createBuffer(cl_context context, long size, Pointer<?> hostPtr, cl_mem_flags... flags) {
        // Only hostPtr's address is passed, so the host memory must stay allocated while the
        // buffer may still use it.
        return clCreateBufferHost0(context, cl_mem_flags.or(flags).value(), size, hostPtr.getPeer());
    }

    public static native void enqueueCopyBuffer(cl_command_queue queue, cl_mem src, cl_mem dst, long srcOffset, long dstOffset, long size);

    /** Maps size bytes of the buffer at offset into host memory and returns their address. */
    public static Pointer<?> enqueueMapBuffer(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, long size, cl_map_flags... flags) {
        // The returned address stays valid until it is handed back to enqueueUnmapMemObject; with
        // blocking false it may be read only after the map command has completed.
        return clEnqueueMapBuffer0(queue, memory, blocking, cl_map_flags.or(flags).value(), offset, size);
    }

    public static native void enqueueUnmapMemObject(cl_command_queue queue, cl_mem memory, Pointer<?> mapped);

    /**
     * Copies buffer's remaining bytes to the device memory at offset.
     */
    public static void enqueueWriteBuffer(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, ByteBuffer buffer) {
        // slice makes the pointer start at the buffer's position, with remaining() as the byte
        // count; the buffer's own position does not move. When not blocking, the buffer must stay
        // unchanged until the queue has run the write.
        clEnqueueWriteBuffer0(queue, memory, blocking, offset, Pointer.fromByteBuffer(buffer.slice()), buffer.remaining());
    }

    /**
     * Fills buffer's remaining bytes from the device memory at offset.
     */
    public static void enqueueReadBuffer(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, ByteBuffer buffer) {
        // As with writes, the bytes go to the buffer's position onwards; with blocking false they
        // are valid only after finish or the command's completion.
        clEnqueueReadBuffer0(queue, memory, blocking, offset, Pointer.fromByteBuffer(buffer.slice()), buffer.remaining());
    }

    // Blocks until every command queued on the queue has finished.
    public static native void finish(cl_command_queue queue);

    // Each release drops one OpenCL reference to its object.
    public static native void releaseMemObject(cl_mem memory);

    public static native void releaseCommandQueue(cl_command_queue queue);

    public static native void releaseContext(cl_context context);

    /** clGetGLContextInfoAPPLE key: the device of the CGL context's current virtual screen. */
    public static final long CL_CGL_DEVICE_FOR_CURRENT_VIRTUAL_SCREEN_APPLE = 0x10000002L;
    /** createImage property keys: the IOSurfaceRef to wrap and its plane. */
    public static final long CL_IMAGE_IOSURFACE = 0x10000019L;
    // Both keys go into the property list given to createImage, followed by the zero terminator.
    public static final long CL_IMAGE_PLANE = 0x1000001aL;

    /**
     * Creates a context from a zero-terminated property list (e.g. a CGL share group); with no
     * devices given, every device the properties name is used.
     */
    public static cl_context createContext(LongPointer properties, int numDevices, cl_device_id[] devices, Pointer<?> userData) {
        // Every device handle is reduced to its peer address; a null devices array is sent as an
        // empty one.
        return clCreateContextFromProperties0(properties.getPeer(), devices == null ? new long[0] : Arrays.stream(devices).mapToLong(Pointer::getPeer).toArray());
    }

    public static long getKernelWorkGroupInfo(cl_kernel kernel, cl_device_id device, cl_kernel_work_group_info param) {
        // Returns the one numeric value of the requested work-group query for this kernel on this
        // device.
        return clGetKernelWorkGroupInfo0(kernel, device, param.value());
    }

    public static long getEventProfilingInfo(cl_event event, cl_profiling_info param) {
        // Profiling values can only be read from events of a queue created with
        // CL_QUEUE_PROFILING_ENABLE.
        return clGetEventProfilingInfo0(event, param.value());
    }

    /** Wraps an IOSurface plane (properties: CL_IMAGE_IOSURFACE, CL_IMAGE_PLANE, zero-terminated). */
    public static cl_mem createImage(cl_context context, cl_mem_flags flags, Pointer<cl_image_format> format, Pointer<cl_image_desc> desc, LongPointer properties) {
        // Only the raw addresses of format, desc and properties are passed, so each must point to
        // filled native memory during the call.
        return clCreateImage0(context, flags.value(), format.getPeer(), desc.getPeer(), properties.getPeer());
    }

    // Binds CGL to OpenCL: param selects the query, such as
    // CL_CGL_DEVICE_FOR_CURRENT_VIRTUAL_SCREEN_APPLE.
    public static native cl_device_id getGLContextDevice(cl_context context, CGLContextObj glContext, long param);
    public static native cl_program createProgramWithSource(cl_context context, String... sources);
    public static native void buildProgram(cl_program program, cl_device_id device, String options);
    public static native cl_kernel createKernel(cl_program program, String name);
    public static native void setKernelArg(cl_kernel kernel, int index, cl_mem memory);
    public static native void setKernelArgFloat(cl_kernel kernel, int index, float value);
    public static native void setKernelArgInt(cl_kernel kernel, int index, int value);
    public static native void enqueueNDRangeKernel(cl_command_queue queue, cl_kernel kernel, long[] globalSize, long[] localSize, Pointer<?> event);
    public static native void waitForEvents(int count, Pointer<?> events);
    public static native cl_mem createFromGLTexture(cl_context context, int flags, int target, int mipLevel, int texture);
    // GL objects must be acquired before kernels on the queue use them and released afterwards,
    // before OpenGL touches them again.
    public static native void clEnqueueAcquireGLObjects(cl_command_queue queue, int count, Pointer<?> objects, int waitCount, Pointer<?> waitList, Pointer<?> event);
    public static native void clEnqueueReleaseGLObjects(cl_command_queue queue, int count, Pointer<?> objects, int waitCount, Pointer<?> waitList, Pointer<?> event);
    public static native void releaseKernel(cl_kernel kernel);
    public static native void releaseProgram(cl_program program);
    public static native void releaseDevice(cl_device_id device);

    // The private natives take the plain int masks and long addresses computed by the public
    // wrappers above.
    private static native long[] clGetPlatformIDs0();
    private static native String clGetPlatformInfo0(cl_platform_id platform, int param);
    private static native long[] clGetDeviceIDs0(cl_platform_id platform, int type);
    private static native int clGetDeviceInfoInt0(cl_device_id device, int param);
    private static native long clGetDeviceInfoLong0(cl_device_id device, int param);
    private static native long[] clGetDeviceInfoArray0(cl_device_id device, int param, int count);
    private static native String clGetDeviceInfoString0(cl_device_id device, int param);
    private static native cl_context clCreateContext0(cl_platform_id platform, cl_device_id device);
    private static native cl_command_queue clCreateCommandQueue0(cl_context context, cl_device_id device, int properties);
    private static native cl_mem clCreateBuffer0(cl_context context, int flags, long size);
    private static native cl_mem clCreateBufferHost0(cl_context context, int flags, long size, long hostPtr);
    private static native Pointer<?> clEnqueueMapBuffer0(cl_command_queue queue, cl_mem memory, boolean blocking, int flags, long offset, long size);
    private static native void clEnqueueWriteBuffer0(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, BytePointer data, long size);
    private static native void clEnqueueReadBuffer0(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, BytePointer data, long size);
    private static native cl_context clCreateContextFromProperties0(long properties, long[] devices);
    private static native long clGetKernelWorkGroupInfo0(cl_kernel kernel, cl_device_id device, int param);
    private static native long clGetEventProfilingInfo0(cl_event event, int param);
    private static native cl_mem clCreateImage0(cl_context context, int flags, long format, long desc, long properties);
}
