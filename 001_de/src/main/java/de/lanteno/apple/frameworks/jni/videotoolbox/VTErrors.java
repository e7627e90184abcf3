/*
 * Binds the property-not-supported status constant and the two VideoToolbox decode flag sets. Each
 * enum constant takes its bit value from the native value() method, not from its ordinal.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTErrors.h")
public class VTErrors extends Library {

	static {
		Library.register(VTErrors.class);
	}

	@Constant
	private native static int kVTPropertyNotSupportedErr();

	/**
	 * Comparing a session property call's status against this tells an unsupported key apart from
	 * other failures.
	 */
	public final static int propertyNotSupportedErr = kVTPropertyNotSupportedErr();

    @Include(value="VideoToolbox/VTErrors.h")
    public enum VTDecodeFrameFlags implements IntEnum<VTDecodeFrameFlags> {
    	kVTDecodeFrame_EnableAsynchronousDecompression,
    	kVTDecodeFrame_DoNotOutputFrame,
    	kVTDecodeFrame_1xRealTimePlayback,
    	kVTDecodeFrame_EnableTemporalProcessing;

    	public native int value();

    	@Override
    	public boolean isSet(int v) {
    		// True when this flag's bits overlap v; for example, if value() were 1, isSet(3) is
    		// true and isSet(2) is false.
    		return (this.value() & v) != 0;
    	}

    	/**
    	 * ORs the native bits of every argument together, so calling it with no arguments gives 0.
    	 */
    	public static int or(VTDecodeFrameFlags... vals){
    		int v = 0;
    		for (VTDecodeFrameFlags e : vals) {
    			v |= e.value();
    		}
    		return v;
    	}

    	public static VTDecodeFrameFlags fromValue(int v) {
    		return JNI.enumFromValue(v, values());
    	}
    }

    @Include(value = "VideoToolbox/VTErrors.h")
    public enum VTDecodeInfoFlags implements IntEnum<VTDecodeInfoFlags> {
    	kVTDecodeInfo_Asynchronous,
    	kVTDecodeInfo_FrameDropped;

    	/**
    	 * There is no or helper in this enum, so combining these bits must be done by hand.
    	 */
    	@Override
    	public boolean isSet(int v) {
    		return (this.value() & v) != 0;
    	}

    	public native int value();

    	public static VTDecodeInfoFlags fromValue(int v) {
    		return JNI.enumFromValue(v, values());
    	}
    }
}
