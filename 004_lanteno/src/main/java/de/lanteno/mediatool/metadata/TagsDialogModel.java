package de.lanteno.mediatool.metadata;

import com.google.common.base.Strings;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.ItemSelection;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.ApSetPair;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Model of the tags dialog. The list starts with the tags the selected items hold; the user adds
 * tags to it and removes tags from it. The result names the tags to give the items (added) and the
 * tags to take from them (removed).
 */
public class TagsDialogModel
{

    private final DescriptiveMetadataStore tagStore;
    private final List<MediaItemId> itemTags;

    private final ObservableList<MediaItemId> addedTags = FXCollections.observableArrayList();
    private final ObservableList<MediaItemId> availableTags = FXCollections.observableArrayList();
    private final ObservableList<MediaItemId> selectedTags = FXCollections.observableArrayList();
    private final BooleanBinding valid;
    private final BooleanBinding hasSelection;

    public TagsDialogModel(DescriptiveMetadataStore tagStore, ItemSelection selection)
    {
        this.tagStore = tagStore;
        this.itemTags = new ArrayList<>(selection.getTags());
        addedTags.setAll(itemTags);
        refreshAvailableTags();
        valid = Bindings.createBooleanBinding(() -> addedTags.stream().allMatch(this::isValid), addedTags);
        hasSelection = Bindings.isNotEmpty(selectedTags);
    }

    public String getTitle()
    {
        return Resources.getText("TagsDialog.Title");
    }

    /** The tags the items keep or get. */
    public ObservableList<MediaItemId> addedTags()
    {
        return addedTags;
    }

    /** The stored tags that the list does not hold. */
    public ObservableList<MediaItemId> availableTags()
    {
        return availableTags;
    }

    /** The tags selected in the list, which remove-selected takes out. */
    public ObservableList<MediaItemId> selectedTags()
    {
        return selectedTags;
    }

    public BooleanBinding validProperty()
    {
        return valid;
    }

    public BooleanBinding hasSelectionProperty()
    {
        return hasSelection;
    }

    /** A tag without a name (blank) is not valid. */
    public boolean isValid(MediaItemId tag)
    {
        return !Strings.nullToEmpty(tag.getName()).trim().isEmpty();
    }

    /**
     * The item is a tag picked from the combo or typed text, which names the store's tag of that
     * name or a new one. Blank text and a tag the list holds add nothing.
     */
    public void addTag(Object item)
    {
        MediaItemId tag = item instanceof MediaItemId ? (MediaItemId) item : null;
        if (tag == null && item != null && !item.toString().trim().isEmpty())
        {
            String name = item.toString().trim();
            MediaItemId stored = tagStore.getTag(name);
            tag = stored != null ? stored : new MediaItemId(name);
        }
        if (tag != null && !addedTags.contains(tag))
        {
            addedTags.add(tag);
            availableTags.remove(tag);
        }
    }

    public void removeSelected()
    {
        addedTags.removeAll(new ArrayList<>(selectedTags));
        refreshAvailableTags();
    }

    public void removeAll()
    {
        addedTags.clear();
        refreshAvailableTags();
    }

    private void refreshAvailableTags()
    {
        List<MediaItemId> tags = tagStore.getTags();
        tags.removeAll(addedTags);
        availableTags.setAll(tags);
    }

    /** Added: listed tags the items did not hold; removed: item tags no longer listed. */
    public ApSetPair createResult()
    {
        List<MediaItemId> add = new ArrayList<>(addedTags);
        add.removeAll(itemTags);
        List<MediaItemId> remove = new ArrayList<>(itemTags);
        remove.removeAll(addedTags);
        return new ApSetPair(add, remove);
    }

}
