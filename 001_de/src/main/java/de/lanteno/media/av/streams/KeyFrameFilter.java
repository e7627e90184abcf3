/*
 * Matches samples whose isKeyFrame returns true; a null sample throws NullPointerException.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class KeyFrameFilter implements Predicate<Sample> {
    KeyFrameFilter() {
        // empty
    }

    @Override
    public boolean apply(Sample s) {
        return s.isKeyFrame();
    }
}
