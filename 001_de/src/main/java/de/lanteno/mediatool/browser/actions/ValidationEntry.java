/*
 * Holds one attribute whose values differ across items, together with its severity, and renders it
 * as a line of text for the user.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.Resources;

import java.util.Set;
import java.util.stream.Collectors;

class ValidationEntry
{
    private final Severity severity;
    private final String attribute;
    private final Set<?> values;
    private final boolean showValues;

    public ValidationEntry(final Severity severity, final String attribute, final Set<?> values, final boolean showValues)
    {
        this.severity = severity;
        this.attribute = attribute;
        this.values = values;
        this.showValues = showValues;
    }

    public Severity getSeverity()
    {
        return severity;
    }

    /**
     * Builds the differing-attributes label followed by the attribute name. When showValues is
     * set, it appends the values joined by commas, showing null as the undefined label. For
     * example, values {25, 30} for attribute fps give the label, then ": fps: 25, 30", in the
     * set's iteration order.
     */
    public String describe()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append(Resources.getText("ItemsInhomogeneousDialog.Labels.DifferingAttributes")).append(": ").append(
                attribute);
        if (showValues)
        {
            builder.append(": ");
            builder.append(
                    values.stream()
                            .map(value -> value != null ? value.toString() : Resources.getText(
                                    "ItemsInhomogeneousDialog.Labels.Undefined"))
                            .collect(Collectors.joining(", ")));
        }
        return builder.toString();
    }
}
