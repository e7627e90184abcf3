package de.lanteno.ffmpeg;

import com.google.common.base.Predicate;

import de.lanteno.media.av.FormatDescriptor;

/**
 * Matches descriptors whose getName() equals the given name exactly and case-sensitively.
 */
class NameMatcher implements Predicate<FormatDescriptor> {
    final String name;

    NameMatcher(String name){
        this.name = name;
    }

    @Override
    public boolean apply(final FormatDescriptor containerFormat) {
        return matchesName(containerFormat);
    }

    public boolean matchesName(final FormatDescriptor containerFormat) {
        return containerFormat.getName().equals(name);
    }
}
