/*
 * Enumerates the host's OpenCL platforms, wrapping each in a PlatformInfo in the order the native
 * query returns them.
 */
package de.lanteno.media.av.opencl.jni;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformList {
	
	/**
	 * Package-visible so DeviceInfo can log per-property query failures here.
	 */
	static Logger log = LoggerFactory.getLogger(PlatformList.class);

	public static List<PlatformInfo> listPlatforms(){
		ImmutableList<cl_platform_id> platforms = CL.getPlatformIDs();
		List<PlatformInfo> plist = new ArrayList<PlatformInfo>();
		for (cl_platform_id p : platforms){
			plist.add(new PlatformInfo (p));
		}
		return plist;
	}


	
}
