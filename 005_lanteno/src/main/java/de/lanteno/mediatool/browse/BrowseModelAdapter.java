/*
 * Implements every BrowseModelListener callback as a no-op, so subclasses override only the
 * notifications they need.
 */
package de.lanteno.mediatool.browse;

public class BrowseModelAdapter implements BrowseModelListener {

    @Override
    public void onItemsChanged(BrowseModel model, int start, int end) {
    }

    @Override
    public void onItemsAdded(BrowseModel model, int start, int end) {
    }

    @Override
    public void onItemsRemoved(BrowseModel model, int start, int end) {
    }
}
