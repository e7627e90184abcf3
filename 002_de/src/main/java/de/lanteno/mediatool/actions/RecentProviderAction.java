/*
 * The action type for re-adding a recent provider; the annotation names RecentProviderMenuAction
 * as its default implementation.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value=RecentProviderMenuAction.class)
public interface RecentProviderAction extends Action     {}
