package de.lanteno.media.av;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A media format as FormatBuilder describes it: name, description, the format it derives from,
 * its named groups of media types and every type it holds. finish() adds the base format's types,
 * so a derived format holds all types of the format it derives from.
 */
class Attributes2
{
    private final String name;
    private final String description;
    private final Attributes2 base;
    private final List<FormatGroup> groups;
    private Set<MediaType> types;

    Attributes2(String name, String description, Attributes2 base, List<FormatGroup> groups, Set<MediaType> types)
    {
        this.name = name;
        this.description = description;
        this.base = base;
        this.groups = groups;
        this.types = types;
    }

    public String getName()
    {
        return name;
    }

    void finish()
    {
        if (base != null)
        {
            Set<MediaType> all = new LinkedHashSet<>(types);
            all.addAll(base.types);
            types = all;
        }
    }
}
