package de.lanteno.mediatool.actions;

import de.lanteno.annotations.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Names RecentProviderMenuAction as the implementation bound to this interface.
 */
@ImplementedBy(value=RecentProviderMenuAction.class)
public interface RecentProviderAction extends Action     {}
