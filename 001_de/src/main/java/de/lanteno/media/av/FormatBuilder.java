/*
 * Collects a name, a description, an optional base Attributes2, ordered named groups of media
 * types and loose extra types, then produces one Attributes2. create runs build and then calls
 * finish on the result; build alone skips finish. The setters are private and return this for
 * chaining.
 */
package de.lanteno.media.av;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class FormatBuilder
{
    private final String name;
    private final String description;

    private Attributes2 base;
    private List<FormatGroup> groups = Lists.newArrayList();
    private Set<MediaType> extras = new HashSet<>();

    FormatBuilder(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    private FormatBuilder setBase(Attributes2 base)
    {
        this.base = base;
        return this;
    }

    private FormatBuilder addGroup(String name, MediaType... types)
    {
        groups.add(new FormatGroup(name, new LinkedHashSet<>(Arrays.asList(types))));
        return this;
    }

    private FormatBuilder addExtras(MediaType... types)
    {
        extras.addAll(Arrays.asList(types));
        return this;
    }

    private Attributes2 build()
    {
        // Both wrappers are views of the builder's list, not copies, so groups added afterwards
        // would appear in the built object.
        final List<FormatGroup> groups = Collections.unmodifiableList(Collections.unmodifiableList(this.groups));
        // all types of the groups plus the extra types
        final Set<MediaType> extras = Collections.unmodifiableSet(Stream.concat(groups.stream().map(FormatGroup::getTypes).flatMap(Collection::stream), this.extras.stream()).collect(Collectors.toSet()));
        return new Attributes2(name, description, base, groups, extras);
    }

    final Attributes2 create()
    {
        final Attributes2 attributes = this.build();
        attributes.finish();
        return attributes;
    }
}
