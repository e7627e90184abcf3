/*
 * Represents an ordered, non-empty list of ChannelType entries as a MediaFormat, with a display
 * name made by joining channel names with spaces and a long bit mask. The static factories of,
 * ofDiscrete, fromMask and parse return null for empty or unusable input and otherwise pass an
 * array to the private constructor, which copies it into an ImmutableList. Equality and hash codes
 * depend only on the channel list and its order.
 */
package de.lanteno.media.av;

import de.lanteno.media.codec.ChannelType;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.UnsignedLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ChannelLayoutSet implements MediaFormat {

    private final String name;
    private final ImmutableList<ChannelType> channels;
    /**
     * Zero marks a layout that has no mask; the constructor decides when that happens.
     */
    private final long mask;


    private ChannelLayoutSet(ChannelType[] channels) {
        Preconditions.checkNotNull(channels);
        Preconditions.checkArgument(channels.length > 0, "Empty channel list");
        this.channels = ImmutableList.copyOf(channels);
        this.name = joinNames(this.channels);

        long mask = 0;
        // The mask is built only if every channel has a nonzero bit; a single zero-bit channel
        // leaves it at 0.
        boolean maskable = Arrays.stream(channels)
                .mapToLong(ChannelType::getBit)
                .anyMatch(e -> e == 0) == false;

        if (maskable) {
            ChannelType[] sorted = Arrays.copyOf(channels, channels.length);
            // Bits are compared as unsigned values, so a channel whose bit is the top bit, which
            // is negative as a signed long, sorts last rather than first.
            Arrays.sort(sorted, (a, b) -> {
                UnsignedLong af = UnsignedLong.fromLongBits(a.getBit());
                return af.compareTo(UnsignedLong.fromLongBits(b.getBit()));
            });
            // The mask is filled only when the given order already ascends by bit: channels with
            // bits 1, 2, 4 give 7, while the same channels given as 2, 1, 4 give 0. Repeated
            // channels set the same bit twice, so the mask does not show the count.
            if (Arrays.equals(channels, sorted)) {
                for (ChannelType cm : channels) {
                    mask |= cm.getBit();
                }
            }
        }
        this.mask = mask;
    }

    public static ChannelLayoutSet of(ChannelType... channels) {
        // Returns null for null or empty input instead of letting the constructor's checks throw.
        return channels == null || channels.length == 0? null : new ChannelLayoutSet(channels);
    }

    public static ChannelLayoutSet ofDiscrete(int count) {
        if (count <= 0) {
            return null;
        }
        ChannelType[] layout = new ChannelType[count];
        Arrays.fill(layout, ChannelType.DISCRETE);
        return new ChannelLayoutSet(layout);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ImmutableList<ChannelType> getTracks() {
        return this.channels;
    }

    @Override
    public int trackCount() {
        return this.channels.size();
    }

    public long getMask() {
        return this.mask;
    }

    /**
     * Channels are taken in ChannelType declaration order, not bit order. Bits that match no mode
     * are dropped, and if none match the result is null. getMask() on the result can therefore
     * differ from the mask passed in.
     */
    public static ChannelLayoutSet fromMask(long mask) {
        if (mask == 0) {
            return null;
        }
        long m = mask;
        List<ChannelType> modes = new ArrayList<>();
        for (ChannelType cm : ChannelType.values()) {
            // Any overlap counts, so a ChannelType whose bit value has several set bits is
            // included if even one of them is in the mask; types with bit 0 never match.
            if ((cm.getBit() & m) != 0) {
                modes.add(cm);
            }
        }
        // A mask that matches no ChannelType bit gives null rather than an empty layout.
        if (modes.isEmpty()) {
            return null;
        }
        return new ChannelLayoutSet(modes.toArray(new ChannelType[modes.size()]));
    }

    /**
     * Tokens are separated by single spaces. If any token is rejected by ChannelType.fromName, the
     * whole parse returns null rather than a partial layout.
     */
    public static ChannelLayoutSet parse(String input) {
        if (input == null) {
            return null;
        }
        List<ChannelType> modes = new ArrayList<>();
        // Splitting on single spaces means two adjacent spaces yield an empty token that reaches
        // fromName, while trailing spaces are dropped. Input of only spaces yields no tokens at
        // all, leaving modes empty, so the constructor's check throws IllegalArgumentException
        // instead of returning null.
        for (String en : input.split(" ")) {
            ChannelType cm = ChannelType.fromName(en);
            if (cm == null) {
                return null;
            }
            modes.add(cm);
        }
        return new ChannelLayoutSet(modes.toArray(new ChannelType[modes.size()]));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelLayoutSet that = (ChannelLayoutSet) o;

        // Compares only the channel list, in order, because name and mask are both derived from
        // it.
        return channels.equals(that.channels);
    }

    @Override
    public int hashCode() {
        return channels.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }

    static String joinNames(List<ChannelType> channels) {
        return channels.stream().map(e -> e.getName()).collect(Collectors.joining(" "));
    }
}
