package de.lanteno.apple.frameworks.jni.videotoolbox;

/**
 * Empty marker interface of this package.
 */
interface VideoToolboxMarker {
}
