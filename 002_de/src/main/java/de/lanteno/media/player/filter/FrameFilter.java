/*
 * A disposable filter whose configure takes a track and returns a track, and whose process turns
 * one media buffer into another.
 */
package de.lanteno.media.player.filter;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.Internal;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.VideoTrack;

public interface FrameFilter extends Disposable {


	VideoTrack configure(VideoTrack track);

	@Internal
	MediaBuffer process(MediaBuffer input);
}
