package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;

@Include(value = "CoreMedia/CMFormatDescription.h")
public class CMFormatDescription$CMVideoFormatDescriptionRef extends CFBase.CFTypeRef<CMFormatDescription$CMVideoFormatDescriptionRef> {

	private CMFormatDescription$CMVideoFormatDescriptionRef(long peerRef) {
		super(peerRef, CMFormatDescription$CMVideoFormatDescriptionRef.class);
	}
}
