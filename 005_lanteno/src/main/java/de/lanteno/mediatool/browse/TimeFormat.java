/*
 * Names four time display units: timebase units, seconds, microseconds and timecode.
 */
package de.lanteno.mediatool.browse;

enum TimeFormat {
    TIMEBASE_UNITS,
    SECONDS,
    MICROSECONDS,
    TIMECODE
}
