/*
 * Contract that names a filter and builds its argument string from a track.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.info.MediaTrack;

public interface FilterArgs<S extends MediaTrack> {
	String getName();
	String getArgs(S input);
}
