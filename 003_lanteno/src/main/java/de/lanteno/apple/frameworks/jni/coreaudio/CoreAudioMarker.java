package de.lanteno.apple.frameworks.jni.coreaudio;

/**
 * An empty marker interface.
 */
interface CoreAudioMarker
{
	// marker interface
}
