/*
 * Matches a codec whose name equals the stored string exactly, case included; Codec2.findByName
 * builds one per lookup.
 */
package de.lanteno.media.av;

import com.google.common.base.Predicate;

class CodecNamePredicate implements Predicate<Codec2>
{
    final String name;

    CodecNamePredicate(String name)
    {
        this.name = name;
    }

    public boolean matchesName(Codec2 codec)
    {
        return codec.getName().equals(this.name);
    }

    @Override
    public boolean apply(Codec2 input)
    {
        return matchesName(input);
    }
}
