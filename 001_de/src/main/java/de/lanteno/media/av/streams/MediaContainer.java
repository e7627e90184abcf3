/*
 * Describes a media container: its format names, acquisition timestamp, timing, bit rate, timecode
 * and streams, with the main video and audio stream picked out alongside the full lists.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;

import java.util.List;

public interface MediaContainer extends MediaObject {
    /**
     * A value of -1 marks a size or rate as not set.
     */
    public final static long UNSET_SIZE = -1;
    public final static long UNSET_RATE = -1;

    String getFormatName();

    String getFormatLongName();

    long getAcquisitionTimestamp();

    TimeValue getDuration();

    TimeValue getStartTime();

    long getBitRate();

    Timecode getTimecode();

    List<Stream2> getStreams();

    VideoStream getMainVideoStream();

    List<VideoStream> getVideoStreams();

    AudioStream getMainAudioStream();

    List<AudioStream> getAudioStreams();

    String getMaterialPackageId();

    String getOperationalPatternLabel();
}
