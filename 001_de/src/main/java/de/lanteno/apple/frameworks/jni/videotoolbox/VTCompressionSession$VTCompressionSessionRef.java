package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.Include;

@Include(value = "VideoToolbox/VTCompressionSession.h")
public class VTCompressionSession$VTCompressionSessionRef extends VTSession$VTSessionRef<VTCompressionSession$VTCompressionSessionRef> {

	private VTCompressionSession$VTCompressionSessionRef(long peerRef) {
		super(peerRef, VTCompressionSession$VTCompressionSessionRef.class);
	}

	/**
	 * The only way to wrap a raw native session pointer. Passing this class keeps the base
	 * reference typed as this subclass.
	 */
	public static VTCompressionSession$VTCompressionSessionRef ofPeer(long peerRef) {
		return new VTCompressionSession$VTCompressionSessionRef(peerRef);
	}
}
