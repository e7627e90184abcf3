package de.lanteno.media.av;

import java.util.Set;

/**
 * A named group of media types within a format (FormatBuilder.addGroup).
 */
class FormatGroup
{
    private final String name;
    private final Set<MediaType> types;

    FormatGroup(String name, Set<MediaType> types)
    {
        this.name = name;
        this.types = types;
    }

    public Set<MediaType> getTypes()
    {
        return types;
    }
}
