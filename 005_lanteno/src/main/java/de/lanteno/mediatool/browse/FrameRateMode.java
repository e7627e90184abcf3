/*
 * Three frame-rate modes: any, fixed or variable.
 */
package de.lanteno.mediatool.browse;

enum FrameRateMode {
	ANY, FIXED, VARIABLE
}
