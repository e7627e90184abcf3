package de.lanteno.apple.frameworks.jni.avfoundation;

import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.foundation.NSDictionary;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.Block;
import de.lanteno.jni.BlockRunnable;
import de.lanteno.jni.Header;
import de.lanteno.jni.objc.NSObject;

/**
 * One track's input of an asset writer: the samples appended to it become the track's media.
 */
@Header(value = "AVFoundation/AVFoundation.h")
public class AVAssetWriterInput extends NSObject {

	protected AVAssetWriterInput(long peer, boolean immutable) {
		super(peer, immutable);
	}

	/**
	 * An input for the media type (an AVMediaType); with null output settings the appended samples
	 * are written as they are, without re-encoding.
	 */
	public static native AVAssetWriterInput assetWriterInputWithMediaType_outputSettings(NSString mediaType,
			NSDictionary outputSettings);

	/** The time scale of the track's media; 0 leaves the choice to the writer. */
	public native void setMediaTimeScale(int mediaTimeScale);

	public native boolean isReadyForMoreMediaData();

	/** False when the sample could not be appended; the writer's error then tells why. */
	public native boolean appendSampleBuffer(CMSampleBuffer.CMSampleBufferRef sampleBuffer);

	/** The block runs on the queue whenever the input can take more data. */
	public native void requestMediaDataWhenReadyOnQueue_usingBlock(NSObject queue, Block<BlockRunnable> block);

	public native void markAsFinished();

	public native boolean canAddTrackAssociationWithTrackOfInput_type(AVAssetWriterInput input, NSString trackAssociationType);

	public native void addTrackAssociationWithTrackOfInput_type(AVAssetWriterInput input, NSString trackAssociationType);
}
