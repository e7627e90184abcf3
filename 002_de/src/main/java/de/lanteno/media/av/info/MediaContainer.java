/*
 * Describes an opened media file: its path, format name, size, bitrate, start time, end time and
 * duration. It also gives its tracks, both as one list and split into video and audio.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.av.common.Timestamp2;

import java.util.List;

public interface MediaContainer extends Wrapper {

    /**
     * Both unset constants use -1 as the sentinel for a value that was never set.
     */
    long UNSET_POSITION = -1L;
    long UNSET_INDEX = -1L;

    String getPath();

    String getFormatName();

    long getSize();

    Timestamp2 getStartTime();

    Timestamp2 getEndTime();

    long getBitrate();

    Timestamp2 getDuration();

    List<MediaTrack> getTracks();

    VideoTrack getVideoTrack();

    List<VideoTrack> getVideoTracks();

    AudioTrack getAudioTrack();

    List<AudioTrack> getAudioTracks();
}
