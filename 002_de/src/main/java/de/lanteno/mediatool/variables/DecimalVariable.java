/*
 * Formats the container's start time in seconds with US separators, grouping on, and at most two
 * fraction digits; for example, 1234.567 gives "1,234.57".
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.MediaContainer;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;

final class DecimalVariable extends AvVariable {

    DecimalVariable(String key, String label, String description, Set<Context> contexts) {
        super(key, label, description, contexts);
    }

    @Override
    protected Object extractAv(MediaContainer container) {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(2);
        return formatter.format(container.getStartTime().getSeconds());
    }
}
