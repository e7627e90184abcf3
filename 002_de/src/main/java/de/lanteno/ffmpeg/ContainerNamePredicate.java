/*
 * Guava predicate matching a MuxerFormat whose getName() equals the given string exactly;
 * FfmpegContainers.findByName searches its registry with it through apply.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.MuxerFormat;

final class ContainerNamePredicate implements Predicate<MuxerFormat> {
    final String name;

    ContainerNamePredicate(String name) {
        this.name = name;
    }

    public boolean matches(MuxerFormat input) {
        return input.getName().equals(name);
    }

    @Override
    public boolean apply(MuxerFormat input) {
        return matches(input);
    }
}
