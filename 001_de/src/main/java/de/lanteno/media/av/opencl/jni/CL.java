package de.lanteno.media.av.opencl.jni;

import com.google.common.collect.ImmutableList;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Library;
import de.lanteno.jni.Platform;

import java.nio.ByteBuffer;

/**
 * Bindings for the OpenCL host API. Each call that fails throws CLException with the call's
 * name and error code; handles come back as the typed pointers of this package.
 */
@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class CL extends Library {

    public static ImmutableList<cl_platform_id> getPlatformIDs() {
        return ImmutableList.copyOf(clGetPlatformIDs0());
    }

    public static String getPlatformInfo(cl_platform_id platform, cl_platform_info param) {
        return clGetPlatformInfo0(platform, param.value());
    }

    public static ImmutableList<cl_device_id> getDeviceIDs(cl_platform_id platform, cl_device_type type) {
        return ImmutableList.copyOf(clGetDeviceIDs0(platform, type.value()));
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
        return clCreateContext0(platform, device);
    }

    public static cl_command_queue createCommandQueue(cl_context context, cl_device_id device, cl_command_queue_properties[] properties) {
        int mask = 0;
        for (cl_command_queue_properties property : properties) {
            mask |= property.value();
        }
        return clCreateCommandQueue0(context, device, mask);
    }

    public static cl_mem createBuffer(cl_context context, long size, cl_mem_flags... flags) {
        return clCreateBuffer0(context, cl_mem_flags.or(flags).value(), size);
    }

    /**
     * Copies buffer's remaining bytes to the device memory at offset.
     */
    public static void enqueueWriteBuffer(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, ByteBuffer buffer) {
        clEnqueueWriteBuffer0(queue, memory, blocking, offset, buffer);
    }

    /**
     * Fills buffer's remaining bytes from the device memory at offset.
     */
    public static void enqueueReadBuffer(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, ByteBuffer buffer) {
        clEnqueueReadBuffer0(queue, memory, blocking, offset, buffer);
    }

    public static native void finish(cl_command_queue queue);

    public static native void releaseMemObject(cl_mem memory);

    public static native void releaseCommandQueue(cl_command_queue queue);

    public static native void releaseContext(cl_context context);

    private static native cl_platform_id[] clGetPlatformIDs0();
    private static native String clGetPlatformInfo0(cl_platform_id platform, int param);
    private static native cl_device_id[] clGetDeviceIDs0(cl_platform_id platform, int type);
    private static native int clGetDeviceInfoInt0(cl_device_id device, int param);
    private static native long clGetDeviceInfoLong0(cl_device_id device, int param);
    private static native long[] clGetDeviceInfoArray0(cl_device_id device, int param, int count);
    private static native String clGetDeviceInfoString0(cl_device_id device, int param);
    private static native cl_context clCreateContext0(cl_platform_id platform, cl_device_id device);
    private static native cl_command_queue clCreateCommandQueue0(cl_context context, cl_device_id device, int properties);
    private static native cl_mem clCreateBuffer0(cl_context context, int flags, long size);
    private static native void clEnqueueWriteBuffer0(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, ByteBuffer buffer);
    private static native void clEnqueueReadBuffer0(cl_command_queue queue, cl_mem memory, boolean blocking, long offset, ByteBuffer buffer);
}
