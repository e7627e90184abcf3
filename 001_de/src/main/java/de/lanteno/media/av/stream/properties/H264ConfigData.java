package de.lanteno.media.av.stream.properties;

import de.lanteno.ffmpeg.sidedata.DataProvider;

/**
 * The avcC configuration record of an H.264 stream, as the container holds it.
 */
@FunctionalInterface
public interface H264ConfigData extends DataProvider {
}
