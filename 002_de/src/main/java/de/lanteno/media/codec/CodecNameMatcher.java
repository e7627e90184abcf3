/*
 * Guava predicate used by Codec.findByName; matching is exact and case-sensitive, so "h.264" does
 * not match the codec named "H.264".
 */
package de.lanteno.media.codec;

import com.google.common.base.Predicate;

final class CodecNameMatcher implements Predicate<Codec> {

    final String name;

    CodecNameMatcher(final String name) {
        this.name = name;
    }

    public boolean matches(Codec codec) {
        return codec.getName().equals(name);
    }

    @Override
    public boolean apply(Codec codec) {
        return matches(codec);
    }
}
