/*
 * Four constants naming how a time value may be expressed.
 */
package de.lanteno.mediatool.filter;

enum TimeFormat { 
	TIMEBASE_UNITS,
	SECONDS,
	MICROSECONDS,
	TIMECODE
}
