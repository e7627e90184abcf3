/*
 * Pairs one channel of a track on a left input with one channel of a track on a right input, and
 * converts that pairing to and from text of the form track.channel:track.channel. Instances are
 * immutable and compare by all four indexes.
 */
package de.lanteno.media.av.analysis;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.base.Pair;

public class ChannelMapping
{
    public static final String CHANNEL_SEPARATOR = ".";
    public static final String PAIR_SEPARATOR = ":";

    private final int leftTrack;
    private final int leftChannel;
    private final int rightTrack;
    private final int rightChannel;

    public ChannelMapping(int leftTrackIndex, int leftChannelIndex, int rightTrackIndex, int rightChannelIndex)
    {
        this.leftTrack = leftTrackIndex;
        this.leftChannel = leftChannelIndex;
        this.rightTrack = rightTrackIndex;
        this.rightChannel = rightChannelIndex;
    }

    public int getLeftTrack()
    {
        return leftTrack;
    }

    public int getLeftChannel()
    {
        return leftChannel;
    }

    public int getRightTrack()
    {
        return rightTrack;
    }

    public int getRightChannel()
    {
        return rightChannel;
    }

    /**
     * Splits on the colon into exactly two sides, so "0.1:1.0" gives left track 0, channel 1 and
     * right track 1, channel 0. No colon, two colons, or "0.1:" (split drops the trailing empty
     * part) fail with IllegalArgumentException.
     */
    public static ChannelMapping parse(String s)
    {
        final String[] parts = s.split(PAIR_SEPARATOR);
        checkArgument(parts.length == 2, "Invalid audio channel mapping string '" + s + "'");

        final Pair<Integer, Integer> leftChan = parseTrackChannel(parts[0]);
        final Pair<Integer, Integer> rightChan = parseTrackChannel(parts[1]);

        return new ChannelMapping(leftChan.first, leftChan.second, rightChan.first, rightChan.second);
    }

    private static Pair<Integer, Integer> parseTrackChannel(String p)
    {
        // String.split takes a regular expression, so the dot is escaped; unescaped it would match
        // every character and leave no parts. Spaces around each number are trimmed, and
        // non-numeric text makes Integer.valueOf throw NumberFormatException.
        final String[] ss = p.split("\\" + CHANNEL_SEPARATOR);
        checkArgument(ss.length == 2, "Invalid audio channel spec string '" + p + "'");
        int trackIndex = Integer.valueOf(ss[0].trim());
        int channelIndex = Integer.valueOf(ss[1].trim());
        return Pair.of(trackIndex, channelIndex);
    }

    @Override
    public String toString()
    {
        // Uses the same separators as parse, so the result parses back to an equal mapping.
        return formatTrackChannel(leftTrack, leftChannel) + PAIR_SEPARATOR + formatTrackChannel(rightTrack, rightChannel);
    }

    private static String formatTrackChannel(int trackIndex, int channelIndex)
    {
        return trackIndex + CHANNEL_SEPARATOR + channelIndex;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelMapping that = (ChannelMapping) o;

        if (leftChannel != that.leftChannel) return false;
        if (leftTrack != that.leftTrack) return false;
        if (rightChannel != that.rightChannel) return false;
        if (rightTrack != that.rightTrack) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, keeping equal mappings at equal hash
        // codes.
        int result = leftTrack;
        result = 31 * result + leftChannel;
        result = 31 * result + rightTrack;
        result = 31 * result + rightChannel;
        return result;
    }
}
