/*
 * Contract for objects that supply a display label through label().
 */
package de.lanteno.media.components.remote;

public interface Labeled {

	String label();
}
