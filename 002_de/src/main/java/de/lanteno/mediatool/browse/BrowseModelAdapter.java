/*
 * Implements all three listener callbacks as no-ops, so a subclass overrides only the ones it
 * needs.
 */
package de.lanteno.mediatool.browse;

public class BrowseModelAdapter implements BrowseModelListener2 {
    
    @Override
    public void onItemsAdded(BrowseModel model, int start, int end) {}

    @Override
    public void onItemsChanged(BrowseModel model, int start, int end) {}

    @Override
    public void onItemsRemoved(BrowseModel model, int start, int end) {}

}
