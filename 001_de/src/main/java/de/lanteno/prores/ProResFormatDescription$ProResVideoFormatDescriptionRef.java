package de.lanteno.prores;

import de.lanteno.jni.NativeHeader;

/**
 * Typed handle for the description returned by createVideoFormatDescription.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$ProResVideoFormatDescriptionRef
		extends
			ProResFormatDescription$ProResFormatDescriptionRef<ProResFormatDescription$ProResVideoFormatDescriptionRef> {
	
	private ProResFormatDescription$ProResVideoFormatDescriptionRef(final long nativeRef) {
		super(nativeRef, ProResFormatDescription$ProResVideoFormatDescriptionRef.class);
	}
	
}
