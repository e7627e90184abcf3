package de.lanteno.mediatool.filter;

/**
 * Operations a list view offers its controlling code; items are passed as plain Object.
 */
public interface ItemListController {

    void addToggleListener(ToggleListener listener);

    void setFilterText(String text);

    Object getSelectedItem();

    Object getFocusedItem();

    void setSelectedItem(Object item);

    void setItem(Object item, int index);

    void removeItem(Object item);

    void setSortColumn(int selected);

    void refresh();

    boolean hasSelection();

    void setEnabled(boolean enabled);
}
