package de.lanteno.mediatool.browse;

import de.lanteno.app.desktop.ComponentProvider;
import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.mediatool.playback.TimelinePlayer;

/**
 * DetailPanel is the implementation used unless another is bound.
 */
@DefaultImplementation(value = DetailPanel.class)
public interface ItemBrowserView extends ComponentProvider {
    /** Force reloading of model/view. */
    public void reload();

    /** @return count of objects currently selected. */
    public int getSelectionCount();

    /** Selects the entry at the given index. */
    public void setSelectedIndex(int index);

    /** Selects the item. */
    public void setSelectedItem(BrowseItem item);

    public BrowseItem getSelectedItem();

    /**
     * Returns the player that belongs to this view.
     */
    public TimelinePlayer getView();

    /** Releases the resources of the view. */
    public void dispose();

    /** Sets the currently shown section. */
    public void setSection(ItemSection section);

}
