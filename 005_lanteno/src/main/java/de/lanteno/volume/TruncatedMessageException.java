/*
 * Checked exception whose message is the value shortened with a limit of 100 and the abbreviation
 * at the end, while getValue keeps the full text.
 */
package de.lanteno.volume;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.TextUtils.AbbreviationPosition;

public class TruncatedMessageException
        extends Exception
{
    private final String value;

    public TruncatedMessageException(String value)
    {
        super(LineSeparators.truncate(value, 100, AbbreviationPosition.END));
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }
}
