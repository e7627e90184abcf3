/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.lanteno.apple.frameworks.jni.corefoundation;

class Stub {
}
