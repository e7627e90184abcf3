/*
 * Factory for sample predicates; keyFrames returns a new KeyFrameFilter on each call.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

public class SampleFilters {
    public static Predicate<Sample> keyFrames() {
        return new KeyFrameFilter();
    }
}
