package de.lanteno.prores;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.NativeHeader;

/**
 * Common base for the audio, video and timecode description handles. T is the concrete subclass,
 * which is passed up together with its class.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public class ProResFormatDescription$ProResFormatDescriptionRef<T extends ProResFormatDescription$ProResFormatDescriptionRef<T>>
		extends
			TypedPointer<T> {
	
	ProResFormatDescription$ProResFormatDescriptionRef(final long nativeRef, final Class<T> javaClass) {
		super(nativeRef, javaClass);
	}
}
