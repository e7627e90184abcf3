package de.lanteno.media.av.stream.properties;

import de.lanteno.ffmpeg.sidedata.DataProvider;

/**
 * The parameter sets of an H.264 stream in Annex B form (start-code prefixed).
 */
@FunctionalInterface
public interface H264ParameterSets extends DataProvider {
}
