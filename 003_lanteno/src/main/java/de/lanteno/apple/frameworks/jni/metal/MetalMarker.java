package de.lanteno.apple.frameworks.jni.metal;

/**
 * inherit this marker interface if your class wraps a metal api
 */
interface MetalMarker {
}
