package de.lanteno.media.av.analysis;

import com.google.common.base.Predicate;

/**
 * Accepts packets whose sample is a key frame.
 */
class EnabledStreamPredicate implements Predicate<Packet> {

    @Override
    public boolean apply(Packet input) {
        return isEnabled(input);
    }

    public boolean isEnabled(Packet input) {
        return input.getCodec().isKeyFrame();
    }
}
