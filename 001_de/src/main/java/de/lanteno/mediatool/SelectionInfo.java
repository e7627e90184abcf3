package de.lanteno.mediatool;

import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing2.Sequence;

/**
 * What a browser selection holds, as the context menu asks it: one item or several, and whether
 * every item is time-based media (video or audio) that the player can run.
 */
public class SelectionInfo {

    private final Sequence<ViewItem> selection;

    public SelectionInfo(Sequence<ViewItem> selection) {
        this.selection = selection;
    }

    public boolean isSingleSelection() {
        return selection.size() == 1;
    }

    /** False for an empty selection and for any item without a video or audio type. */
    public boolean isTimeBasedSelection() {
        if (selection.isEmpty()) {
            return false;
        }
        for (ViewItem item : selection) {
            ContentType2 type = item.getMediaType();
            if (type == null || (type.getMediaType() != MediaType.VIDEO && type.getMediaType() != MediaType.AUDIO)) {
                return false;
            }
        }
        return true;
    }
}
