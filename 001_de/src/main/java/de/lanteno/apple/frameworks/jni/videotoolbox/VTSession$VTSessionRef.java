package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

/**
 * The self-bounded T lets each subclass pass its own class, so the base is typed as that subclass.
 */
@Include(value = "VideoToolbox/VTSession.h")
public class VTSession$VTSessionRef<T extends VTSession$VTSessionRef<T>> extends CFBase.CFTypeRef<T> {

	protected VTSession$VTSessionRef(long peerRef, Class<T> tClass) {
		super(peerRef, tClass);
	}
}
