/*
 * Describes a whole media file: labels, timing, bit rate and timecode, its tracks, with video
 * tracks and pictures singled out, package identifiers and free-form metadata. TrackPredicates
 * reads getVideoTrack and getPrimaryPicture to match a track against the file's primary ones.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;

import java.util.List;
import java.util.Map;

public interface MediaFile extends Extensible {
    /**
     * -1 marks an index or a size that is not known.
     */
    long UNSET_INDEX = -1;
    long UNSET_SIZE = -1;

    String getLabel();
    String getDescription();
    long getAcquisitionTimestamp();
    RationalTime getDuration();
    RationalTime getStartTime();
    long getBitRate();
    Timecode getTimecode();

    List<Track> getTracks();
    VideoTrack getVideoTrack();
    List<VideoTrack> getVideoTracks();
    Picture getPrimaryPicture();
    List<Picture> getPictures();
    String getMaterialPackageId();
    String getAltPackageId();
    Map<String, Object> getMetadata();

}
