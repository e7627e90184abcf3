/*
 * Guava predicate that accepts a MediaOption whose getName() exactly equals the stored name;
 * ContainerFormats.findByName uses it, and a null getName() throws.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaOption;

class NameMatcher implements Predicate<MediaOption> {
    final String name;

    NameMatcher(String name){
        this.name = name;
    }

    @Override
    public boolean apply(final MediaOption containerFormat) {
        return matchesName(containerFormat);
    }

    public boolean matchesName(final MediaOption containerFormat) {
        return containerFormat.getName().equals(name);
    }
}
