package de.lanteno.prores;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * Native frame size, with width and height as int32.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$PRVideoDimensions extends Struct<ProResFormatDescription$PRVideoDimensions> {
	
	@SizeOf
	private static native long SIZEOF();
	
	/**
	 * Read once from native code when the class loads.
	 */
	public static final long SIZEOF = SIZEOF();
	
	ProResFormatDescription$PRVideoDimensions(final long base) {
		super(base);
	}
	
	public native int width();
	
	public native void width(@NativeType(value = "int32_t") final int width);
	
	public native int height();
	
	public native void height(@NativeType(value = "int32_t") final int height);
}
