/*
 * Reads and writes the flags of a native output format; its struct size comes from native code
 * when the class loads.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Struct;

@NativeHeader("libavformat/avformat.h")
public class AVOutputFormat extends Struct<AVOutputFormat> {
	public static final long SIZEOF = SIZEOF();
	protected AVOutputFormat(long peer) {
		super(peer);
	}

	@NativeFunction
	private static native long SIZEOF();

	
	
	public native int flags();
	public native void flags(int flags);
	
}
