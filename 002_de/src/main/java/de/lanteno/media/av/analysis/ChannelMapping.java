package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.base.Pair;

/**
 * Mapping of a source channel to a destination channel.
 */
public class ChannelMapping {

    /**
     * Used literally in toString. parseSpec escapes it, because a bare "." in String.split is a
     * regex matching any character and would leave no parts.
     */
    public static final String INDEX_SEPARATOR = ".";

    /**
     * Not a regex metacharacter, so split can use it unescaped.
     */
    public static final String MAPPING_SEPARATOR = ":";

    /**
     * Stream index of source frames to get samples from.
     */
    private final int fromStream;

    /**
     * Index of source channel to get samples from.
     */
    private final int fromChannel;

    /**
     * Stream of destination to copy samples to.
     */
    private final int toStream;

    /**
     * Index of destination channel to copy samples to.
     */
    private final int toChannel;

    /**
     * Create a mapping rule
     *
     * @param fromStream
     *            stream index of source stream to get frames from
     * @param fromChannel
     *            channel in source frame to get mapping from
     * @param toStream
     *            stream index of destination stream to map to
     * @param toChannel
     *            channel in destination frame to map to
     */
    public ChannelMapping(int fromStream, int fromChannel, int toStream, int toChannel) {
        // Indexes are stored without range checks, and negative values are accepted here.
        this.fromStream = fromStream;
        this.fromChannel = fromChannel;
        this.toStream = toStream;
        this.toChannel = toChannel;
    }

    public int getFromStream() {
        return fromStream;
    }

    public int getFromChannel() {
        return fromChannel;
    }

    public int getToStream() {
        return toStream;
    }

    public int getToChannel() {
        return toChannel;
    }

    /**
     * Parse a channel mapping string.
     *
     * @param str
     *            in the form: "0.0:0.1"
     * @return not null
     */
    public static ChannelMapping parse(String str) {
        // For "0.0:0.1" this gives source stream 0 channel 0 and destination stream 0 channel 1.
        String[] parts = str.split(MAPPING_SEPARATOR);
        Preconditions.checkArgument(parts.length == 2, "Invalid audio channel mapping string '" + str + "'");
        Pair<Integer, Integer> src = parseSpec(parts[0]);
        Pair<Integer, Integer> dst = parseSpec(parts[1]);
        return new ChannelMapping(src.first, src.second, dst.first, dst.second);
    }

    private static Pair<Integer, Integer> parseSpec(String str) {
        String[] parts = str.split("\\" + INDEX_SEPARATOR);
        Preconditions.checkArgument(parts.length == 2, "Invalid audio channel spec string '" + str + "'");
        // Spaces around the numbers are trimmed, so "0 . 1" parses. Non-numeric text throws
        // NumberFormatException.
        Integer stream = Integer.valueOf(parts[0].trim());
        Integer channel = Integer.valueOf(parts[1].trim());
        return Pair.of(stream, channel);
    }

    @Override
    public String toString() {
        // Produces the same "stream.channel:stream.channel" form that parse reads, so the two
        // round-trip.
        return formatSpec(this.fromStream, this.fromChannel) + MAPPING_SEPARATOR + formatSpec(this.toStream, this.toChannel);
    }

    private static String formatSpec(int stream, int channel) {
        return String.valueOf(stream) + INDEX_SEPARATOR + String.valueOf(channel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChannelMapping that = (ChannelMapping) o;

        if (fromStream != that.fromStream) {
            return false;
        }
        if (fromChannel != that.fromChannel) {
            return false;
        }
        if (toStream != that.toStream) {
            return false;
        }
        return toChannel == that.toChannel;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, keeping hashCode consistent with
        // equals.
        int result = fromStream;
        result = 31 * result + fromChannel;
        result = 31 * result + toStream;
        result = 31 * result + toChannel;
        return result;
    }
}
