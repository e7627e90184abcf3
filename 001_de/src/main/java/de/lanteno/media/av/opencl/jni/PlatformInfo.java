/*
 * Wraps one OpenCL platform id and exposes its descriptive strings and its devices, with each
 * getter calling into CL on demand and caching nothing. getDevices asks for devices of every type
 * and wraps each id in a DeviceInfoCollector, keeping the order of the returned ids.
 */
package de.lanteno.media.av.opencl.jni;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlatformInfo {

    private cl_platform_id platformId;

    public PlatformInfo(cl_platform_id platformId) {
        this.platformId = platformId;
    }

    public String getName() {
        return CL.getPlatformInfo(platformId, cl_platform_info.CL_PLATFORM_NAME);
    }

    public String getVersion() {
        return CL.getPlatformInfo(platformId, cl_platform_info.CL_PLATFORM_VERSION);
    }

    public String getVendor() {
        return CL.getPlatformInfo(platformId, cl_platform_info.CL_PLATFORM_VENDOR);
    }

    public String getProfile() {
        return CL.getPlatformInfo(platformId, cl_platform_info.CL_PLATFORM_PROFILE);
    }

    public List<String> getExtensions() {
        // The list comes from Arrays.asList, so it is fixed-size and add or remove throws. Runs of
        // spaces give empty entries, while split drops trailing ones.
        return Arrays.asList(CL.getPlatformInfo(platformId, cl_platform_info.CL_PLATFORM_EXTENSIONS).split(" "));
    }

    public List<DeviceInfoCollector> getDevices() {
        ImmutableList<cl_device_id> deviceIds = CL.getDeviceIDs(platformId, cl_device_type.CL_DEVICE_TYPE_ALL);
        List<DeviceInfoCollector> devices = new ArrayList<>();
        for (cl_device_id deviceId: deviceIds) {
            devices.add(new DeviceInfoCollector(deviceId));
        }
        return devices;
    }
}
