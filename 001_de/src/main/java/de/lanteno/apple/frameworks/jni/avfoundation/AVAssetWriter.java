package de.lanteno.apple.frameworks.jni.avfoundation;

import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.foundation.NSError;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.apple.frameworks.jni.foundation.NSURL;
import de.lanteno.jni.Block;
import de.lanteno.jni.BlockRunnable;
import de.lanteno.jni.Header;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.objc.NSObject;

/**
 * AVFoundation's asset writer: writes the samples appended to its inputs into one movie file.
 */
@Header(value = "AVFoundation/AVFoundation.h")
public class AVAssetWriter extends NSObject {

	protected AVAssetWriter(long peer, boolean immutable) {
		super(peer, immutable);
	}

	/** A writer for a new file of the given type (an AVFileType) at the file URL. */
	public static native AVAssetWriter assetWriterWithURL_fileType(NSURL outputURL, NSString outputFileType);

	public native void setShouldOptimizeForNetworkUse(boolean shouldOptimizeForNetworkUse);

	/** The time scale of the movie; 0 leaves the choice to the writer. */
	public native void setMovieTimeScale(int movieTimeScale);

	public native boolean canAddInput(AVAssetWriterInput input);

	public native void addInput(AVAssetWriterInput input);

	/** False when writing cannot start; error() then tells why. */
	public native boolean startWriting();

	public native void startSessionAtSourceTime(CMTimeHeader.CMTime startTime);

	/** Returns at once; the block runs when the file is complete or writing has failed. */
	public native void finishWritingWithCompletionHandler(Block<BlockRunnable> handler);

	public native void cancelWriting();

	public native AVAssetWriterStatus status();

	/** The error that made the writer fail, or null. */
	public native NSError error();

	@Header(value = "AVFoundation/AVFoundation.h")
	public enum AVAssetWriterStatus implements IntEnum<AVAssetWriterStatus> {
		AVAssetWriterStatusUnknown,
		AVAssetWriterStatusWriting,
		AVAssetWriterStatusCompleted,
		AVAssetWriterStatusFailed,
		AVAssetWriterStatusCancelled;

		@Override
		public native int value();

		public static AVAssetWriterStatus fromValue(int value) {
			return JNI.enumFromValue(value, AVAssetWriterStatus.values());
		}
	}
}
