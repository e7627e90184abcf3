package de.lanteno.apple.frameworks.jni.avfoundation;

import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Header;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;

/**
 * AVFoundation's track association types, which link a writer input's track to another one.
 */
@NativeLibrary(value = "AppleFrameworks")
@Header(value = "AVFoundation/AVFoundation.h")
public class AVAssetTrack extends Library {

	static {
		Library.register(AVAssetTrack.class);
	}

	@Constant private static native NSString AVTrackAssociationTypeTimecode();

	/** The association of a video track with its timecode track. */
	public static final NSString AVTrackAssociationTypeTimecode = AVTrackAssociationTypeTimecode();
}
