/*
 * Kinds of job; JOBS is the only constant.
 */
package de.lanteno.mediatool.navigator;

public enum JobKind {
	JOBS
}
