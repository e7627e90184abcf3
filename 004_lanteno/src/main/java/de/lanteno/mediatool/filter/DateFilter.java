/*
 * Accepts items by comparing their last-modified time with one fixed date under the chosen match
 * mode; apply casts to MediaItem and delegates to accepts.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

import java.util.Date;

public class DateFilter extends AbstractMediaFilter {

    private final Date date;
    private final DateMatchMode mode;

    DateFilter(Date date, DateMatchMode mode) {
        super(MetadataType.FILE_DATA);
        this.date = date;
        this.mode = mode;
    }

    public Date getDate() {
        return date;
    }

    public boolean accepts(MediaItem item) {
        Date d = item.getLastModified();
        // Items without a modification time never match, whatever the mode.
        if (d == null) {
            return false;
        }
        switch(mode) {
            case BEFORE:
                return d.before(date);
            // WITHIN_LAST runs the same test as AFTER, so the stored date acts as the lower bound
            // of the window.
            case WITHIN_LAST:
            case AFTER:
                return d.after(date);
            case EXACTLY:
                // Date.equals compares to the millisecond, so times one millisecond apart do not
                // match.
                return d.equals(date);
            default:
                return false;
        }
    }

    @Override
    public boolean apply(Object t) {
        return accepts((MediaItem) t);
    }
}
