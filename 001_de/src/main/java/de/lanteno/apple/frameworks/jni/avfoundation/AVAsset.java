package de.lanteno.apple.frameworks.jni.avfoundation;

import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.jni.Header;
import de.lanteno.jni.objc.NSObject;

/**
 * An AVFoundation asset: a movie or sound file as AVFoundation opens it.
 */
@Header(value = "AVFoundation/AVFoundation.h")
public class AVAsset extends NSObject {

	protected AVAsset(long peer, boolean immutable) {
		super(peer, immutable);
	}

	public static native AVAsset assetWithURL(NSURL url);

	/** Whether AVFoundation can play the asset on this system. */
	public native boolean isPlayable();
}
