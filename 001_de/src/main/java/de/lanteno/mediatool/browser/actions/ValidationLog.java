/*
 * Collects ValidationEntry records for attributes with more than one distinct value and reports
 * whether any are errors or warnings.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.base.LineSeparators;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ValidationLog
{
    private final List<ValidationEntry> entries = new ArrayList<>();

    final void add(final Set<?> values, final String attribute, final Severity severity, final boolean showValues)
    {
        // A set of zero or one value means the items agree, so nothing is recorded; {25} is
        // skipped, while {25, 30} is added.
        if (values.size() > 1)
        {
            entries.add(new ValidationEntry(severity, attribute, values, showValues));
        }
    }

    final void add(final Set<?> values, final String attribute, final Severity severity)
    {
        add(values, attribute, severity, true);
    }

    public final boolean hasErrors()
    {
        return entries.stream().anyMatch(entry -> entry.getSeverity() == Severity.ERROR);
    }

    public final boolean hasWarnings()
    {
        return entries.stream().anyMatch(entry -> entry.getSeverity() == Severity.WARNING);
    }

    final String describe()
    {
        // One entry per line, joined with the platform line separator; an empty log gives an empty
        // string.
        return entries.stream().map(ValidationEntry::describe).collect(Collectors.joining(LineSeparators.lineSeparator()));
    }
}
