package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Names ClearMenuItemAction as the implementation bound to this interface.
 */
@DefaultImplementation(value=ClearMenuItemAction.class)
public interface ClearMenuAction extends Action     {/* marker */}
