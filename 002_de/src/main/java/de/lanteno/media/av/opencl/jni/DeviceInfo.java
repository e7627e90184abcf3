/*
 * Collects every queryable property of one OpenCL device into a map keyed by the property enum,
 * picking the native getter from each property's declared Java type. Entries keep enum declaration
 * order because of the LinkedHashMap. A property whose query throws CLException is logged through
 * PlatformList's logger and left out, as is any type no branch handles.
 */
package de.lanteno.media.av.opencl.jni;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo {
	
	private cl_device_id device;

	public DeviceInfo(cl_device_id p) {
		device = p;
	}
	
	public Map<cl_device_info, Object> getInfo () {
		Map<cl_device_info, Object> ret = new LinkedHashMap<cl_device_info, Object>();
		for (cl_device_info info : cl_device_info.values()){
			try {
				// Plain int and long types are tested first, so the named cases below apply only
				// to properties whose type is neither.
				if ( info.type.equals(int.class) ) {
					ret.put(info, CL.getDeviceInfoInt(device, info));
				} else if ( info.type.equals(long.class) ) {
					ret.put(info, CL.getDeviceInfoLong(device, info));
				} else if (info.equals(cl_device_info.CL_DEVICE_TYPE)){
					ret.put(info, cl_device_type.fromValue(CL.getDeviceInfoInt(device, info)));
				} else if (info.equals(cl_device_info.CL_DEVICE_LOCAL_MEM_TYPE)){
					ret.put(info, cl_device_local_mem_type.fromValue(CL.getDeviceInfoInt(device, info)));
				} else if (info.equals(cl_device_info.CL_DEVICE_MAX_WORK_ITEM_SIZES)){
					// The sizes array has one entry per work-item dimension, so the dimension
					// count is read first and passed as the array length.
					int dims = CL.getDeviceInfoInt(device, cl_device_info.CL_DEVICE_MAX_WORK_ITEM_DIMENSIONS);
					ret.put(info, CL.getDeviceInfoArray(device, info, dims));
				} else if ( info.type.equals(long[].class) ) {
					ret.put(info, CL.getDeviceInfoArray(device, info, 0));
				} else if ( info.type.equals(boolean.class) ){
					// Any nonzero native value maps to true.
					ret.put(info, CL.getDeviceInfoInt(device, info) != 0);
				} else if ( info.type.equals(String.class) ) {
					ret.put(info, CL.getDeviceInfoString(device, info));
				} else if ( info.type.equals(String[].class) ) { 
					ret.put(info, CL.getDeviceInfoString(device, info).split(info.separator));
				} else if ( info.type.equals(void.class) ) {
					ret.put(info, "");
				}
			}catch ( CLException e ){
				PlatformList.log.error("Failed getting info for " + info, e);
			}
		}
		return ret;
	}
	
}
