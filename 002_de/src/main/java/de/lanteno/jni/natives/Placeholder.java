/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.lanteno.jni.natives;

class Placeholder {
}
