/*
 * Keeps items modified within the last thresholdMillis, measured from the moment each item is
 * checked, so the cutoff slides forward over time.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MetadataType;
import de.lanteno.mediatool.Resources;

import java.util.Date;
import java.util.List;

class TimeRangeFilter extends AbstractFilter {
    String label;
    long thresholdMillis;

    TimeRangeFilter(String label, long millis) {
        super();
        this.label = label;
        // Capping at the current time keeps the cutoff at or after the epoch; e.g. 7 days in
        // millis keeps items changed in the past 7 days.
        thresholdMillis = Math.min(millis, System.currentTimeMillis());
    }

    public boolean matches(ViewItem item) {
        Date after = new Date(System.currentTimeMillis() - thresholdMillis);
        Date lastModifiedDate = item.getModifiedDate();
        BrowsePanel.LOG.trace("checking if last modified {} is after {}", lastModifiedDate, after);
        // Strictly after: an item modified exactly at the cutoff is excluded.
        return lastModifiedDate.after(after);
    }

    @Override
    public String toString() {
        return Resources.getString("BrowsePanel.Toolbar.TimeFilters." + label);
    }

    @Override
    public List<MetadataType> getMediaTypes() {
        return Lists.newArrayList(MetadataType.FILE_DATA);
    }

    @Override
    public boolean apply(Object input) {
        return matches((ViewItem) input);
    }
}
