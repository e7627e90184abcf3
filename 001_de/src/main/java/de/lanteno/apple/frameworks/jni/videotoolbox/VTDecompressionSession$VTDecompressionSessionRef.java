package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.jni.Include;

@Include(value = "VideoToolbox/VTDecompressionSession.h")
public class VTDecompressionSession$VTDecompressionSessionRef extends VTSession$VTSessionRef<VTDecompressionSession$VTDecompressionSessionRef> {

	private VTDecompressionSession$VTDecompressionSessionRef(long peerRef) {
		super(peerRef, VTDecompressionSession$VTDecompressionSessionRef.class);
	}

	/**
	 * The only way to wrap a raw native session pointer. Passing this class keeps the base
	 * reference typed as this subclass.
	 */
	public static VTDecompressionSession$VTDecompressionSessionRef ofPeer(long peerRef) {
		return new VTDecompressionSession$VTDecompressionSessionRef(peerRef);
	}
}
