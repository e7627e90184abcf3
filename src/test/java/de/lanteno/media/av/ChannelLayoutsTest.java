/*
 * Checks the standard layout picked from a channel count, its lookup by mask returning the
 * identical constant, and alternate layouts made only of discrete channels that have no mask.
 */
package de.lanteno.media.av;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;

import org.junit.jupiter.api.Test;

/** The layout guess a stream without a channel mask gets (MediaMetadataReader, AudioDecoder). */
class ChannelLayoutsTest {

    @Test
    void guessesTheStandardLayoutByCountAndFindsItAgainByMask() {
        ChannelLayout six = ChannelLayouts.forChannels(6);
        assertSame(ChannelLayouts.SURROUND_5_1, six);
        assertEquals(6, six.getChannelCount());
        // Six channels set the lowest six bits, 0x3F.
        assertEquals(0x3FL, six.mask());
        assertSame(six, ChannelLayouts.fromMask(six.mask()));
        assertSame(ChannelLayouts.SIDE_5_1, ChannelLayouts.fromMask(0x60FL));
        // No standard layout exists for nine channels, so the count lookup returns null.
        assertNull(ChannelLayouts.forChannels(9));
        // A null layout maps to mask 0.
        assertEquals(0L, ChannelLayout.toMask(null));
    }

    @Test
    void alternateLayoutsAreDiscreteChannelsWithoutAMask() {
        ChannelLayout eight = AlternateChannelLayouts.forChannels(8);
        assertTrue(eight instanceof DiscreteChannelLayout);
        assertEquals(8, eight.getChannelCount());
        assertTrue(eight.getChannelTypes().stream().allMatch(ChannelType.DISCRETE::equals));
        // Discrete channels set no mask bits, and looking up mask 0 finds no layout.
        assertEquals(0L, eight.mask());
        assertNull(ChannelLayout.fromMask(eight.mask()));
    }
}
