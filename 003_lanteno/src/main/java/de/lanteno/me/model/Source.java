package de.lanteno.me.model;

import de.lanteno.media.av.ResourceSource;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.metadata.MediaCacheManager;

/**
 * Pairs an extracted frame's thumbnail (input) with its timestamp (output); neither value is
 * checked for null.
 */
public class Source {

    public final ResourceSource input;
    public final RationalTime output;

    public Source(ResourceSource input, RationalTime output) {
        this.input = input;
        this.output = output;
    }

    public static Source from(MediaCacheManager.ExtractedFrame extractedFrame) {
        return new Source(extractedFrame.getThumbnail(), extractedFrame.getTimestamp());
    }
}
