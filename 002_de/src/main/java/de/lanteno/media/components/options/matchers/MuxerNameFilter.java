/*
 * Guava predicate that accepts a descriptor whose MIME type exactly equals the stored name, case
 * included; apply delegates to matches.
 */
package de.lanteno.media.components.options.matchers;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.Descriptor;

class MuxerNameFilter implements Predicate<Descriptor> {
    final String name;
    final TranscodingPresetSerializer owner;

    MuxerNameFilter(TranscodingPresetSerializer owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public boolean matches(Descriptor x) {
        // A descriptor with a null MIME type throws a NullPointerException here.
        return x.getMimeType().equals(this.name);
    }

    @Override
    public boolean apply(Descriptor x) {
        return matches(x);
    }
}
