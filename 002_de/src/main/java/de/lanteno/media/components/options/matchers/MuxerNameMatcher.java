/*
 * Accepts, as a Guava predicate, descriptors whose MIME type is exactly equal to name, with case
 * significant.
 */
package de.lanteno.media.components.options.matchers;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.Descriptor;

class MuxerNameMatcher implements Predicate<Descriptor> {

    final String name;
    final TranscodingPresetSerializer owner;

    MuxerNameMatcher(TranscodingPresetSerializer owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public boolean matches(Descriptor x) {
        // Calls equals on the descriptor's value, so a null MIME type throws a
        // NullPointerException.
        return x.getMimeType().equals(this.name);
    }

    @Override
    public boolean apply(Descriptor x) {
        return matches(x);
    }
}
