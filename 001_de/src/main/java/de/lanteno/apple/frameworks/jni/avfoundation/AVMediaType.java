/*
 * Exposes AVFoundation's video, audio and timecode media type names and the QuickTime movie file
 * type as NSString constants. Each one is read once, through a native @Constant getter, while the
 * class initializes.
 */
package de.lanteno.apple.frameworks.jni.avfoundation;

import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Header;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;

/**
 * AVFoundation's media type and file type names.
 */
@NativeLibrary(value = "AppleFrameworks")
@Header(value = "AVFoundation/AVFoundation.h")
public class AVMediaType extends Library {

	static {
		// Registration must stay above the fields, whose getters run in class initialization.
		Library.register(AVMediaType.class);
	}

	/**
	 * Private native getters; each runs once, to fill the public field of the same name below.
	 */
	@Constant private static native NSString AVMediaTypeVideo();
	@Constant private static native NSString AVMediaTypeAudio();
	@Constant private static native NSString AVMediaTypeTimecode();
	@Constant private static native NSString AVFileTypeQuickTimeMovie();

	public static final NSString AVMediaTypeVideo = AVMediaTypeVideo();
	public static final NSString AVMediaTypeAudio = AVMediaTypeAudio();
	public static final NSString AVMediaTypeTimecode = AVMediaTypeTimecode();
	public static final NSString AVFileTypeQuickTimeMovie = AVFileTypeQuickTimeMovie();
}
