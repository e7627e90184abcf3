package de.lanteno.media.av.stream.properties;

import de.lanteno.ffmpeg.sidedata.DataProvider;

/**
 * The decoder specific info of an MPEG-4 audio stream (mp4a).
 */
@FunctionalInterface
public interface AudioExtradata extends DataProvider {
}
