package de.lanteno.apple.frameworks.jni.mediatoolbox;

/**
 * inherit this marker interface if your class wraps a media toolbox api
 */
interface MediaToolboxMarker {
}
