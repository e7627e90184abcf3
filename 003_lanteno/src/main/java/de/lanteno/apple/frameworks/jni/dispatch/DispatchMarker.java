/*
 * Empty package-private marker interface; it declares no members.
 */
package de.lanteno.apple.frameworks.jni.dispatch;

interface DispatchMarker {
}
