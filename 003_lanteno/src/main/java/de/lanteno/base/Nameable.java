/*
 * An object exposing a name via getName, the type used by UniqueNames and Functions.nameFunction.
 */
package de.lanteno.base;

public interface Nameable extends Named2 {
	String getName();
}
