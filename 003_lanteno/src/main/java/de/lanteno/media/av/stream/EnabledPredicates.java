package de.lanteno.media.av.stream;

import com.google.common.base.Predicate;

public class EnabledPredicates {

    /**
     * A source counts as enabled exactly when isKeyFrame is true; a null source throws
     * NullPointerException.
     */
    public static Predicate<Source> enabled() {
        return new Predicate<Source>() {

            @Override
            public boolean apply(Source source) {
                return source.isKeyFrame();
            }
        };
    }
}
