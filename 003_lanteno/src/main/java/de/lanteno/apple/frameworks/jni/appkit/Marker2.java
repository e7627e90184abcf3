/*
 * Empty package-private marker interface with no members.
 */
package de.lanteno.apple.frameworks.jni.appkit;

interface Marker2 {}
