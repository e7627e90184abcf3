/*
 * Gives the name of a native input format and its struct size as reported by native code.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Struct;

@NativeHeader("libavformat/avformat.h")
public class AVInputFormat extends Struct<AVInputFormat>{
	public static final long SIZEOF = SIZEOF();
	protected AVInputFormat(long peer) {
		super(peer);
	}

	@NativeFunction
	private static native long SIZEOF();
	
	public native String name();

}
