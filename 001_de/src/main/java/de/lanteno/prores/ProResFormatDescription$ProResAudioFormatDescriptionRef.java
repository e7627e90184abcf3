package de.lanteno.prores;

import de.lanteno.jni.NativeHeader;

/**
 * Typed handle for the description returned by createAudioFormatDescription.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$ProResAudioFormatDescriptionRef
		extends
			ProResFormatDescription$ProResFormatDescriptionRef<ProResFormatDescription$ProResAudioFormatDescriptionRef> {
	
	private ProResFormatDescription$ProResAudioFormatDescriptionRef(final long nativeRef) {
		super(nativeRef, ProResFormatDescription$ProResAudioFormatDescriptionRef.class);
	}
}
