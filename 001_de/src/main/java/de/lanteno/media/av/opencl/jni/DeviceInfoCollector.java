/*
 * Collects every device property listed in cl_device_info for one OpenCL device into a map keyed
 * by property. getDeviceInfo picks the native query from each property's declared Java type and
 * turns some results into enums, booleans or string arrays. It queries native code again on each
 * call and keeps only the device id.
 */
package de.lanteno.media.av.opencl.jni;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfoCollector {

    private cl_device_id deviceId;

    public DeviceInfoCollector(cl_device_id deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Entries follow enum declaration order because the map is a LinkedHashMap. A property whose
     * query throws CLException is logged and left out, and one whose type matches no branch is
     * left out silently.
     */
    public Map<cl_device_info, Object> getDeviceInfo() {
        final Map<cl_device_info, Object> infoMap = new LinkedHashMap<>();
        for (cl_device_info info : cl_device_info.values()) {
            try {
                if (info.type.equals(int.class)) {
                    infoMap.put(info, CL.getDeviceInfoInt(deviceId, info));
                } else if (info.type.equals(long.class)) {
                    infoMap.put(info, CL.getDeviceInfoLong(deviceId, info));
                } else if (info.equals(cl_device_info.CL_DEVICE_TYPE)) {
                    infoMap.put(info, cl_device_type.fromValue(CL.getDeviceInfoInt(deviceId, info)));
                } else if (info.equals(cl_device_info.CL_DEVICE_LOCAL_MEM_TYPE)) {
                    infoMap.put(info, cl_device_local_mem_type.fromValue(CL.getDeviceInfoInt(deviceId, info)));
                } else if (info.equals(cl_device_info.CL_DEVICE_MAX_WORK_ITEM_SIZES)) {
                    int maxDims = CL.getDeviceInfoInt(deviceId, cl_device_info.CL_DEVICE_MAX_WORK_ITEM_DIMENSIONS);
                    infoMap.put(info, CL.getDeviceInfoArray(deviceId, info, maxDims));
                } else if (info.type.equals(long[].class)) {
                    infoMap.put(info, CL.getDeviceInfoArray(deviceId, info, 0));
                } else if (info.type.equals(boolean.class)) {
                    infoMap.put(info, CL.getDeviceInfoInt(deviceId, info) != 0);
                } else if (info.type.equals(String.class)) {
                    infoMap.put(info, CL.getDeviceInfoString(deviceId, info));
                } else if (info.type.equals(String[].class)) {
                    // split reads info.separator as a regular expression and drops trailing empty
                    // strings.
                    infoMap.put(info, CL.getDeviceInfoString(deviceId, info).split(info.separator));
                } else if (info.type.equals(void.class)) {
                    infoMap.put(info, "");
                }
            } catch (CLException e) {
                OpenCLLog.logger.error("Failed getting info for " + info, e);
            }
        }
        return infoMap;
    }
}
