/*
 * A Guava predicate used by ContainerFormats.findByName: apply forwards to matches, which accepts
 * a Descriptor whose getMimeType equals the stored string.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.Descriptor;

final class NameMatcher implements Predicate<Descriptor> {
    final String name;

    NameMatcher(final String name) {
        this.name = name;
    }

    public boolean matches(final Descriptor format) {
        return format.getMimeType().equals(name);
    }

    @Override
    public boolean apply(final Descriptor tStreamInfo) {
        return matches(tStreamInfo);
    }
}
