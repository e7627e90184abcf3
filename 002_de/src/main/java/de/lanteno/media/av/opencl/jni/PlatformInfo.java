/*
 * Wraps one OpenCL platform handle and reads its properties on demand without caching, so each
 * getter makes a fresh native query. getDevices lists devices of every type on the platform, each
 * wrapped in a DeviceInfo for further queries.
 */
package de.lanteno.media.av.opencl.jni;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlatformInfo {
	
	private cl_platform_id platform;
	
	public PlatformInfo(cl_platform_id p) {
		platform = p;
	}

	public String getName(){
		return CL.getPlatformInfo(platform, cl_platform_info.CL_PLATFORM_NAME);
	}

	public String getVersion(){
		return CL.getPlatformInfo(platform, cl_platform_info.CL_PLATFORM_VERSION);
	}
	public String getVendor(){
		return CL.getPlatformInfo(platform, cl_platform_info.CL_PLATFORM_VENDOR);
	}

	public String getProfile(){
		return CL.getPlatformInfo(platform, cl_platform_info.CL_PLATFORM_PROFILE);
	}

	public List<String> getExtensions(){
		String allExtensions = CL.getPlatformInfo(platform, cl_platform_info.CL_PLATFORM_EXTENSIONS);
		// Splitting on single spaces turns consecutive spaces into empty entries, and the returned
		// list is fixed-size.
		return Arrays.asList(allExtensions.split(" "));
	}
	
	public List<DeviceInfo> getDevices(){
		ImmutableList<cl_device_id> devices = CL.getDeviceIds(platform, cl_device_type.CL_DEVICE_TYPE_ALL);
		List<DeviceInfo> dlist = new ArrayList<DeviceInfo>();
		for (cl_device_id d : devices){
			dlist.add(new DeviceInfo (d));
		}
		return dlist;
	}
	
}
