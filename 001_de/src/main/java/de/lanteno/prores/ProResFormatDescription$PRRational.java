package de.lanteno.prores;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * Native int32 numerator/denominator pair.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$PRRational extends Struct<ProResFormatDescription$PRRational> {
	
	@SizeOf
	private static native long SIZEOF();
	
	/**
	 * Read once from native code when the class loads.
	 */
	public static final long SIZEOF = SIZEOF();
	
	ProResFormatDescription$PRRational(final long base) {
		super(base);
	}
	
	public native int numerator();
	
	public native void numerator(@NativeType(value = "int32_t") final int numerator);
	
	public native int denominator();
	
	public native void denominator(@NativeType(value = "int32_t") final int denominator);
}
