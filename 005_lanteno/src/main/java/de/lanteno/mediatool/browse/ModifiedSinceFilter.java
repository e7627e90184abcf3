/*
 * Accepts items whose last-modified time falls within ageMillis before the moment of each check.
 * It labels itself from a resource key and asks for file data to be indexed.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.media.components.mediamanager.MetadataField;
import de.lanteno.mediatool.Resources;

import java.util.Date;
import java.util.List;

class ModifiedSinceFilter extends Filter {

    String key;
    long ageMillis;

    ModifiedSinceFilter(String key, long ageMillis) {
        this.key = key;
        // Capping at the current time keeps the cutoff at or after the epoch; for example,
        // Long.MAX_VALUE becomes the construction time.
        this.ageMillis = Math.min(ageMillis, System.currentTimeMillis());
    }

    public boolean accepts(BrowseItem value) {
        // The cutoff is recomputed on every call, so the window slides with the clock; a time
        // equal to the cutoff is rejected because after is strict.
        Date cutoffDate = new Date(System.currentTimeMillis() - ageMillis);
        Date changeDate = value.getLastModified();
        BrowsePanel.LOG.trace("checking if last modified {} is after {}", changeDate, cutoffDate);
        return changeDate.after(cutoffDate);
    }

    @Override
    public String toString() {
        return Resources.getText("BrowsePanel.Toolbar.TimeFilters." + key);
    }

    @Override
    public List<MetadataField> getRequiredFields() {
        return Lists.newArrayList(MetadataField.FILE_DATA);
    }

    @Override
    public boolean apply(Object value) {
        return accepts((BrowseItem) value);
    }
}
