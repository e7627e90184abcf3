package de.lanteno.media.av.stream.properties;

import de.lanteno.ffmpeg.sidedata.DataProvider;

/**
 * The decoder configuration of an audio codec that is configured by its extradata (e.g. ALAC).
 */
@FunctionalInterface
public interface AudioConfigData extends DataProvider {
}
