/*
 * Declares an empty package-private marker interface with no members.
 */
package de.lanteno.apple.frameworks.jni.iosurface;

interface IOSurfaceTag
{
}
