/*
 * Matches an Attributes2 whose getName() equals the stored name exactly, case included; it is the
 * Attributes2 counterpart of CodecNamePredicate.
 */
package de.lanteno.media.av;

import com.google.common.base.Predicate;

class NamedPredicate implements Predicate<Attributes2>
{
    final String name;

    NamedPredicate(String name)
    {
        this.name = name;
    }

    public boolean matchesName(Attributes2 named)
    {
        return named.getName().equals(name);
    }

    @Override
    public boolean apply(Attributes2 input)
    {
        return matchesName(input);
    }
}
