package de.lanteno.mediatool.actions;

import de.lanteno.annotations.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Names DeleteItemsActionImpl as the implementation bound to this interface.
 */
@ImplementedBy(value=DeleteItemsActionImpl.class)
public interface DeleteItemsAction extends Action     {/* marker */}
