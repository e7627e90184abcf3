/*
 * Guava predicate matching a ContainerFormat whose name equals the stored string exactly, case
 * included; ContainerFormat.fromName uses it.
 */
package de.lanteno.media.codec;

import com.google.common.base.Predicate;

/**
 * To find {@link ContainerFormat} by name.
 */
final class NameMatcher implements Predicate<ContainerFormat> {
    final String format;

    NameMatcher(String format) {
        this.format = format;
    }

    public boolean matchesName(ContainerFormat toTest) {
        return toTest.getName().equals(format);
    }

    @Override
    public boolean apply(ContainerFormat o) {
        return matchesName(o);
    }
}
