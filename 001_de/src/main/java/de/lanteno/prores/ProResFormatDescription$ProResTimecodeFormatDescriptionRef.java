package de.lanteno.prores;

import de.lanteno.jni.NativeHeader;

/**
 * Typed handle for the description returned by createTimecodeFormatDescription.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$ProResTimecodeFormatDescriptionRef
		extends
			ProResFormatDescription$ProResFormatDescriptionRef<ProResFormatDescription$ProResTimecodeFormatDescriptionRef> {
	
	private ProResFormatDescription$ProResTimecodeFormatDescriptionRef(final long nativeRef) {
		super(nativeRef, ProResFormatDescription$ProResTimecodeFormatDescriptionRef.class);
	}
	
}
