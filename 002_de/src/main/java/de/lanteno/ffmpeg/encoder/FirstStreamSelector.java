/*
 * Always serves the first stage in the list by applying it to null; other stages are never read,
 * and an empty list throws.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;

import java.util.List;

class FirstStreamSelector implements StreamSelector {
    
    @Override
    public MediaBuffer selectNext(List<FilterStage<? extends MediaTrack>> elements) {
        return elements.get(0).apply((MediaBuffer) null);
    }

}
