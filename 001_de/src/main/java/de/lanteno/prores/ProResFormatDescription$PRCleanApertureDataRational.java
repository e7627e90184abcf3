package de.lanteno.prores;

import com.google.common.base.Preconditions;

import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

/**
 * Native clean-aperture rectangle made of four PRRational fields: width, height, horizontal offset
 * and vertical offset.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$PRCleanApertureDataRational extends Struct<ProResFormatDescription$PRCleanApertureDataRational> {
	
	@SizeOf
	private static native long SIZEOF();
	
	/**
	 * Read once from native code when the class loads.
	 */
	public static final long SIZEOF = SIZEOF();
	
	ProResFormatDescription$PRCleanApertureDataRational(final long base) {
		super(base);
	}
	
	public native ProResFormatDescription$PRRational width();
	
	public native void width(final ProResFormatDescription$PRRational rational);
	
	public native ProResFormatDescription$PRRational height();
	
	public native void height(final ProResFormatDescription$PRRational rational);
	
	public native ProResFormatDescription$PRRational horizontalOffset();
	
	public native void horizontalOffset(final ProResFormatDescription$PRRational rational);
	
	public native ProResFormatDescription$PRRational verticalOffset();
	
	public native void verticalOffset(final ProResFormatDescription$PRRational rational);
	
	/**
	 * The caller owns the returned struct and frees it with STDLib.free.
	 */
	public static ProResFormatDescription$PRCleanApertureDataRational createFromArray(final int[] values) {
		// Needs exactly eight ints, as numerator and denominator pairs in the order width, height,
		// horizontal offset, vertical offset. Anything else throws before allocating.
		Preconditions.checkArgument(values != null && values.length == 8);
		
		final ProResFormatDescription$PRCleanApertureDataRational cleanAperture = STDLib.allocate(ProResFormatDescription$PRCleanApertureDataRational.class).get();
		
		// Temporary rationals, used only to set the four fields.
		final ProResFormatDescription$PRRational width = STDLib.allocate(ProResFormatDescription$PRRational.class).get();
		final ProResFormatDescription$PRRational height = STDLib.allocate(ProResFormatDescription$PRRational.class).get();
		final ProResFormatDescription$PRRational horizontalOffset = STDLib.allocate(ProResFormatDescription$PRRational.class).get();
		final ProResFormatDescription$PRRational verticalOffset = STDLib.allocate(ProResFormatDescription$PRRational.class).get();
		
		try {
			width.numerator(values[0]);
			width.denominator(values[1]);
			height.numerator(values[2]);
			height.denominator(values[3]);
			horizontalOffset.numerator(values[4]);
			horizontalOffset.denominator(values[5]);
			verticalOffset.numerator(values[6]);
			verticalOffset.denominator(values[7]);
			
			cleanAperture.width(width);
			cleanAperture.height(height);
			cleanAperture.horizontalOffset(horizontalOffset);
			cleanAperture.verticalOffset(verticalOffset);
			
		} finally {
			// Freed on every path, including when a setter throws.
			STDLib.free(width);
			STDLib.free(height);
			STDLib.free(horizontalOffset);
			STDLib.free(verticalOffset);
		}
		
		return cleanAperture;
	}
}
