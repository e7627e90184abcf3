/*
 * Describes one audio channel routing from a source stream and channel to a destination stream and
 * channel, written as "s.c:s.c". parse and toString convert between the text form and the four
 * ints. equals and hashCode compare all four, so parsed mappings work as set or map keys.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;

public class AudioChannelMapping2 {

    public static final String CHANNEL_SEPARATOR = ".";
    public static final String MAPPING_SEPARATOR = ":";

    private final int srcStream;
    private final int srcChannel;

    private final int dstStream;
    private final int dstChannel;

    public AudioChannelMapping2(int srcStream, int srcChannel, int dstStream, int dstChannel) {
        this.srcStream = srcStream;
        this.srcChannel = srcChannel;
        this.dstStream = dstStream;
        this.dstChannel = dstChannel;
    }

    public int getSrcStream() {
        return srcStream;
    }

    public int getSrcChannel() {
        return srcChannel;
    }

    public int getDstStream() {
        return dstStream;
    }

    public int getDstChannel() {
        return dstChannel;
    }

    /**
     * "0.1:1.0" yields source stream 0 channel 1 and destination stream 1 channel 0. Anything
     * other than exactly one colon-separated pair throws IllegalArgumentException; split drops
     * trailing empty parts, so "0.1:" fails too.
     */
    public static AudioChannelMapping2 parse(String mapping) {
        String[] channels = mapping.split(MAPPING_SEPARATOR);
        Preconditions.checkArgument(channels.length == 2, "Invalid audio channel mapping string '" + mapping + "'");

        Pair<Integer, Integer> src = parseSpec(channels[0]);
        Pair<Integer, Integer> dst = parseSpec(channels[1]);

        return new AudioChannelMapping2(src.first, src.second, dst.first, dst.second);
    }

    private static Pair<Integer, Integer> parseSpec(String spec) {
        // The dot is escaped because split takes a regular expression, where a bare dot matches
        // any character. Values are trimmed, and non-numeric ones make Integer.valueOf throw
        // NumberFormatException.
        String[] parts = spec.split("\\" + CHANNEL_SEPARATOR);
        Preconditions.checkArgument(parts.length == 2, "Invalid audio channel spec string '" + spec + "'");

        return Pair.of(Integer.valueOf(parts[0].trim()), Integer.valueOf(parts[1].trim()));
    }

    @Override
    public String toString() {
        // Produces the form parse reads back, such as "0.1:1.0".
        return formatSpec(srcStream, srcChannel) + MAPPING_SEPARATOR + formatSpec(dstStream, dstChannel);
    }

    private static String formatSpec(int srcStream, int srcChannel) {
        return srcStream + CHANNEL_SEPARATOR + srcChannel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioChannelMapping2 that = (AudioChannelMapping2) o;

        if (srcStream != that.srcStream) return false;
        if (srcChannel != that.srcChannel) return false;
        if (dstStream != that.dstStream) return false;
        if (dstChannel != that.dstChannel) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = srcStream;
        result = 31 * result + srcChannel;
        result = 31 * result + dstStream;
        result = 31 * result + dstChannel;
        return result;
    }
}
