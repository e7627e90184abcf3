/*
 * Exposes one native seek index entry, the byte position, timestamp, flags, size and minimum
 * distance, as native getters and setters. Its size is read from native code when the class loads.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Struct;

@NativeHeader("libavformat/avformat.h")
public class AVIndexEntry extends Struct<AVIndexEntry> {
	public static final long SIZEOF = SIZEOF();
	protected AVIndexEntry(long peer) {
		super(peer);
	}
	public native long pos();
	public native void pos(long pos);
	public native long timestamp();
	public native void timestamp(long timestamp);
	public native int flags();
	public native void flags(int flags);
	public native int size();
	public native void size(int size);
	public native int min_distance();
	public native void min_distance(int min_distance);
	
	@NativeFunction
	private static native long SIZEOF();
}
