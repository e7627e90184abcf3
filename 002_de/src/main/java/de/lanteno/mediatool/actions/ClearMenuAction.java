package de.lanteno.mediatool.actions;

import de.lanteno.annotations.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Names ClearMenuItemAction as the implementation bound to this interface.
 */
@ImplementedBy(value=ClearMenuItemAction.class)
public interface ClearMenuAction extends Action     {/* marker */}
