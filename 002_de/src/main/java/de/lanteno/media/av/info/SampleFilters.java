/*
 * Factory for Sample predicates; keyFrames returns a new key-frame filter on each call.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

public class SampleFilters {

    public static Predicate<Sample> keyFrames() {
        return new KeyFrameFilter();
    }


}
