package de.lanteno.mediatool.browse;

/**
 * Format for displaying timestamps.
 */
enum TimeFormat {
    /**
     * Display options: raw timebase ticks, seconds, microseconds or timecode.
     */
    TIMEBASE_UNITS,
    SECONDS,
    MICROSECONDS,
    TIMECODE
}
