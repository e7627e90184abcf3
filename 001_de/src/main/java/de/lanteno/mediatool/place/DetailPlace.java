/*
 * Place that adds a required item path to an ActivityRequest's selected path, with value equality
 * over both.
 */
package de.lanteno.mediatool.place;

import com.google.common.base.Preconditions;

public class DetailPlace extends ActivityRequest {
    private final String selectedItemPath;

    public DetailPlace(final String selectedPath, final String selectedItemPath) {
        super(selectedPath);
        // Rejecting null here lets equals and hashCode call methods on the item path without null
        // checks.
        Preconditions.checkNotNull(selectedItemPath, "Selected item path must not be null");
        this.selectedItemPath = selectedItemPath;
    }

    public String getSelectedItemPath() {
        return selectedItemPath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Exact class comparison keeps a DetailPlace from equaling a plain ActivityRequest with
        // the same selected path, at least from this side.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;
        final DetailPlace that = (DetailPlace)o;
        return selectedItemPath.equals(that.selectedItemPath);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the item path hash into the parent hash, covering the same fields equals compares.
        result = 31 * result + selectedItemPath.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DetailPlace{" +
                "selectedPath='" + getSelectedPath() + '\'' +
                ", selectedItemPath='" + getSelectedItemPath() + '\'' +
                '}';
    }
}
