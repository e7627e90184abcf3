/*
 * Accepts items modified within a time span that ends now. The span is measured back from the
 * moment of each accepts call, so an item can drop out as time passes. toString shows a localized
 * label looked up by the path key.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MetadataType;
import de.lanteno.mediatool.Resources;

import java.util.Date;
import java.util.List;

class ModifiedTimeFilter extends AbstractMediaFilter {

    String path;
    long since;

    ModifiedTimeFilter(String p, long s) {
        path = p;
        // Capping the span at the current time keeps the cutoff at or after the epoch.
        since = Math.min(s, System.currentTimeMillis());
    }

    public boolean accepts(MediaItem item) {
        // Example: since = 3600000 puts the cutoff one hour before this call.
        Date d = new Date(System.currentTimeMillis() - since);
        Date lastModif = item.getLastModified();
        BrowseController.LOGGER.trace("checking if last modified {} is after {}", lastModif, d);
        return lastModif.after(d);
    }

    @Override
    public String toString() {
        return Resources.getText("BrowsePanel.Toolbar.TimeFilters." + path);
    }

    @Override
    public List<MetadataType> getRequiredData() {
        return Lists.newArrayList(MetadataType.FILE_DATA);
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
