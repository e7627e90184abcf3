/*
 * Contract for holding the current view-item selection, readable through Selectable and
 * replaceable via setSelection; SelectionHolderImpl is the default.
 */
package de.lanteno.mediatool.selection;

import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

@DefaultImplementation(SelectionHolderImpl.class)
public interface SelectionHolder
    extends Selectable<ViewItem>
{
    void setSelection(Selection<ViewItem> toSelect);

    @Override
    Selection<ViewItem> selection();
}
