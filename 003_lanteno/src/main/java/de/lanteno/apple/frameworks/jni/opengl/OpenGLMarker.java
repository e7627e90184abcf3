package de.lanteno.apple.frameworks.jni.opengl;

/**
 * inherit this marker interface if your class wraps an opengl api
 */
interface OpenGLMarker {
}
