/*
 * Calls the three converters directly, with one accepted input and one refused input each.
 */
package de.lanteno.mediatool.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanteno.media.av.analysis.ChannelMapping;
import de.lanteno.media.av.time.TimeValue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * How the command line reads offsets, durations, dates and channel mappings.
 */
class OptionConvertersTest {

    @Test
    void offsetsAndDurationsAreDecimalSeconds() {
        assertEquals(TimeValue.fromSeconds(1.5), new DurationConverter().convert("1.5"));
        // The NumberFormatException from reading non-numeric text comes through unchanged.
        assertThrows(NumberFormatException.class, () -> new DurationConverter().convert("soon"));
    }

    @Test
    void datesTakeTheTimestampForm() {
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), new DateConverter().convert("2020-01-02 03:04:05"));
        // Timestamp.valueOf needs a time of day, so a date alone is refused.
        assertThrows(IllegalArgumentException.class, () -> new DateConverter().convert("2020-01-02"));
    }

    @Test
    void channelMappingIsTwoTrackDotChannelPairs() {
        // A colon separates the left and right pairs, and a dot separates track from channel, so
        // "1.0:2.1" gives left track 1 channel 0 and right track 2 channel 1.
        ChannelMapping mapping = new ChannelMappingConverter().convert("1.0:2.1");
        assertEquals(1, mapping.getLeftTrack());
        assertEquals(0, mapping.getLeftChannel());
        assertEquals(2, mapping.getRightTrack());
        assertEquals(1, mapping.getRightChannel());
        // A single pair is refused.
        assertThrows(IllegalArgumentException.class, () -> new ChannelMappingConverter().convert("1.0"));
    }
}
