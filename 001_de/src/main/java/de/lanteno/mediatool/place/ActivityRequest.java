package de.lanteno.mediatool.place;

import com.google.common.base.Preconditions;

import de.lanteno.ui.place.Place;

/**
 * Place of a panel of the main window: the selected navigator path (a panel path built by the
 * services, e.g. of a volume folder or the activity panel). {@link ActivityRequestCodec} turns it
 * into a history token and back.
 */
public class ActivityRequest extends Place {
    private final String selectedPath;

    public ActivityRequest(final String selectedPath) {
        Preconditions.checkNotNull(selectedPath, "Selected path must not be null");
        this.selectedPath = selectedPath;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public String getPath() {
        return selectedPath;
    }

    /** @return the selected path, from which the node id and sub path are parsed */
    public String getNodeId() {
        return selectedPath;
    }

    /** @return the selected path, the target a detail place of this request is built on */
    public String getTarget() {
        return selectedPath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return selectedPath.equals(((ActivityRequest) o).selectedPath);
    }

    @Override
    public int hashCode() {
        return selectedPath.hashCode();
    }

    @Override
    public String toString() {
        return "ActivityRequest{selectedPath='" + selectedPath + "'}";
    }
}
