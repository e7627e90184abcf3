/*
 * An empty, package-private interface in the sys package; it declares no members.
 */
package de.lanteno.apple.frameworks.jni.sys;

interface SysMarker {
}
