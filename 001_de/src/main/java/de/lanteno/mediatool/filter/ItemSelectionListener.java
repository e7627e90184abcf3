/*
 * Callback that receives the ViewItem that was selected.
 */
package de.lanteno.mediatool.filter;

public interface ItemSelectionListener {
    void onItemSelected(ViewItem viewItem);
}
