/*
 * Declares an empty package-private class in the structs package.
 */
package de.lanteno.jni.structs;

class StructPlaceholder {
}
