package de.lanteno.media.av.stream.properties;

import de.lanteno.ffmpeg.sidedata.DataProvider;

/**
 * The hvcC configuration record of an HEVC stream.
 */
@FunctionalInterface
public interface HevcConfigData extends DataProvider {
}
