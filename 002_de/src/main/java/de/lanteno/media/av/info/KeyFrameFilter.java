/*
 * Sample predicate that passes exactly the samples whose isKeyFrame is true; a null sample throws.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

final class KeyFrameFilter implements Predicate<Sample> {

    public boolean matches(final Sample sample) {
        return sample.isKeyFrame();
    }


    @Override
    public boolean apply(final Sample input) {
        return matches(input);
    }
}
