/*
 * Navigation request that adds a selected item path to the selected path held by ActivityRequest,
 * with value equality over both paths. The item path is rejected when null at construction, so
 * equals and hashCode can dereference it without checks.
 */
package de.lanteno.mediatool.places;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.place.ActivityRequest;

/**
 * @see DetailPlaceCodec
 * @see PlaceCodec
 */
public class DetailPlace extends ActivityRequest {

    private final String selectedItemPath;

    public DetailPlace(String selectedPath, String selectedItemPath) {
        super(selectedPath);
        Preconditions.checkNotNull(selectedItemPath, "Selected item path must not be null");

        this.selectedItemPath = selectedItemPath;
    }

    public String getSelectedItemPath() {
        return selectedItemPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, a DetailPlace never equals an ActivityRequest,
        // even with the same selected path.
        if (o == null || getClass() != o.getClass()) return false;
        // Comparison of the selected path is left to the parent class.
        if (!super.equals(o)) return false;

        DetailPlace that = (DetailPlace) o;

        return selectedItemPath.equals(that.selectedItemPath);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the parent hash with the item path using the usual 31 multiplier, so objects that
        // are equal also hash equally.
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
