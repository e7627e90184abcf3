/*
 * Immutable description of a demuxer: a required name, an optional description and a non-empty set
 * of container formats it handles.
 */
package de.lanteno.media.av;

import com.google.common.collect.Sets;

import de.lanteno.base.EmptyChecks;
import de.lanteno.media.codec.ContainerFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class Demuxer {

    private final String name;

    private final Set<ContainerFormat> formats;

    private final String description;

    public Demuxer(String name, String description, ContainerFormat... formats) {
        EmptyChecks.requireNonEmptyString(name);
        EmptyChecks.requireNonEmpty(formats);

        this.name = name;
        // Unlike name, the description is not checked and may be null.
        this.description = description;
        // Copying into a LinkedHashSet drops duplicates and keeps first-seen order, so (A, B, A)
        // becomes [A, B]. The unmodifiable view makes the set returned by getFormats read-only.
        this.formats = Collections.unmodifiableSet(Sets.newLinkedHashSet(Arrays.asList(formats)));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Set<ContainerFormat> getFormats() {
        return formats;
    }

    /**
     * Only the name is printed; description and formats are omitted.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Demuxer [name=");
        builder.append(name);
        builder.append("]");
        return builder.toString();
    }

}
