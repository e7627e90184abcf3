/*
 * Exposes one native stream index entry through native getter/setter pairs. Each entry pairs a
 * timestamp with a byte position, size, flags and minimum distance. Pointers to entries come from
 * AVStream.index_get_entry.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include("libavformat/avformat.h")
public class AVIndexEntry extends Struct<AVIndexEntry> {
	

	public static final long SIZEOF = SIZEOF();
	

	protected AVIndexEntry(long ptr) {
		super(ptr);
	}
	
	
	public native long pos();
	
	
	public native void pos(long i);
	
	
	public native long timestamp();
	
	
	public native void timestamp(long i);

	
	public native int flags();
	
	
	public native void flags(int i);
	
	
	public native int size();
	
	
	public native void size(int i);
	
	
	public native int min_distance();
	
	
	public native void min_distance(int i);

	
	@SizeOf private static native long SIZEOF();
	
	
}
