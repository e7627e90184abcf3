/*
 * Java view of the native image format struct, whose channel order and channel data type are read
 * and written through native accessors.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Imports;

@Imports("OpenCL/opencl.h")
public class cl_image_format extends Struct<cl_image_format> {
	/**
	 * Native struct size, fetched once when the class is initialised.
	 */
	public static final long SIZEOF = SIZEOF();
	

	private cl_image_format (long base) {
		super(base);
	}
	
    public native cl_channel_order image_channel_order();

    public native void image_channel_order(cl_channel_order v);

    public native cl_channel_type image_channel_data_type();

    public native void image_channel_data_type(cl_channel_type v);
	
	@NativeBinding
	private static native long SIZEOF();

}
