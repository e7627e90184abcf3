/*
 * Builds a native decoder options object and configures it before R3DDecoder.create reads its
 * handle. create follows the decoder's pattern: a zeroed pointer-sized slot receives the native
 * address, the status is checked, and the slot is freed in finally. Device lists are filled by
 * native code into Java lists, and a chosen device is applied by passing its ids.
 */
package de.lanteno.red;

import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class R3DDecoderOptions {

    /**
     * Native options address, read directly by R3DDecoder.create through package access.
     */
    final long handle;

    private R3DDecoderOptions(long handle) {
        this.handle = handle;
    }

    public static R3DDecoderOptions create() {
        final PPointer pointer = STDLib.calloc(1L, Library.pointerSize).asPPointer();
        try {
            R3DStatusException.checkStatus(R3DStatus.fromValue(CreateOptions0(pointer.getPeer())));
            return new R3DDecoderOptions(pointer.getPointer().getPeer());
        } finally {
            STDLib.free(pointer);
        }
    }

    private native static int CreateOptions0(long optionsPeer);

    public static void release(R3DDecoderOptions options) {
        // Null options or a zero handle are skipped silently.
        if(options != null && options.handle != 0) {
            ReleaseOptions(options.handle);
        }
    }

    private native static void ReleaseOptions(long handle);

    /**
     * Each setter passes the native result to R3DStatusException.checkStatus, so a rejected value is reported
     * there.
     */
    public void setMemoryPoolSize(long memoryPoolSize) {
        R3DStatusException.checkStatus(R3DStatus.fromValue(setMemoryPoolSize(handle, memoryPoolSize)));
    }

    private native static int setMemoryPoolSize(long handle, long memoryPoolSize);

    public void setGPUMemoryPoolSize(long gpuMemoryPoolSize) {
        R3DStatusException.checkStatus(R3DStatus.fromValue(setGPUMemoryPoolSize(handle, gpuMemoryPoolSize)));
    }

    private native static int setGPUMemoryPoolSize(long handle, long gpuMemoryPoolSize);

    public void setGPUConcurrentFrameCount(long concurrentFrameCount) {
        R3DStatusException.checkStatus(R3DStatus.fromValue(setGPUConcurrentFrameCount(handle, concurrentFrameCount)));
    }

    private native static int setGPUConcurrentFrameCount(long handle, long concurrentFrameCount);

    public void setScratchFolder(String path) {
        // A null path is passed on as a null byte array.
        R3DStatusException.checkStatus(R3DStatus.fromValue(setScratchFolder(handle, path != null ? path.getBytes(StandardCharsets.UTF_8) : null)));
    }

    private native static int setScratchFolder(long handle, byte[] path);

    public void setDecompressionThreadCount(long threadCount) {
        R3DStatusException.checkStatus(R3DStatus.fromValue(setDecompressionThreadCount(handle, threadCount)));
    }

    private native static int setDecompressionThreadCount(long handle, long threadCount);

    public void setConcurrentImageCount(long imageCount) {
        R3DStatusException.checkStatus(R3DStatus.fromValue(setConcurrentImageCount(handle, imageCount)));
    }

    private native static int setConcurrentImageCount(long handle, long imageCount);

    public List<CudaDeviceInfo> getCudaDeviceList() {
        // Native code receives this empty list and adds entries to it. The list comes back even if
        // it stays empty, provided the status check does not throw.
        final List<CudaDeviceInfo> devices = new ArrayList<>();
        R3DStatusException.checkStatus(R3DStatus.fromValue(GetCudaDeviceList(handle, devices)));
        return devices;
    }
    private native static int GetCudaDeviceList(long handle, List<CudaDeviceInfo> devices);

    public List<OpenCLDeviceInfo> getOpenCLDeviceList() {
        // Same fill-in pattern as getCudaDeviceList, for OpenCL devices.
        final List<OpenCLDeviceInfo> devices = new ArrayList<>();
        R3DStatusException.checkStatus(R3DStatus.fromValue(GetOpenCLDeviceList(handle, devices)));
        return devices;
    }
    private native static int GetOpenCLDeviceList(long handle, List<OpenCLDeviceInfo> devices);

    public void useOpenCLDevice(OpenCLDeviceInfo deviceInfo) {
        // Only the platform and device ids reach native code; a null deviceInfo throws
        // NullPointerException when its fields are read.
        R3DStatusException.checkStatus(R3DStatus.fromValue(useOpenCLDevice(handle, deviceInfo.platform_id, deviceInfo.device_id)));
    }

    private native static int useOpenCLDevice(long handle, long platformId, long deviceId);

    public void useCudaDevice(CudaDeviceInfo deviceInfo) {
        // Only the PCI bus id reaches native code; a null deviceInfo throws NullPointerException.
        R3DStatusException.checkStatus(R3DStatus.fromValue(useCudaDevice(handle, deviceInfo.pci_bus_id)));
    }

    private native static int useCudaDevice(long handle, int pci_bus_id);

}
