/*
 * Contract for choosing the stage whose next buffer the caller gets; the result may be null when
 * that stage has none.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;

import java.util.List;

interface StreamSelector {
    
    MediaBuffer selectNext(List<FilterStage<? extends MediaTrack>> elements);

}
