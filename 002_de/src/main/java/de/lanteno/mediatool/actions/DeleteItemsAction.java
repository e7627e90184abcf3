/*
 * The action type for deleting the current selection; the annotation names DeleteItemsActionImpl
 * as its default implementation.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value=DeleteItemsActionImpl.class)
public interface DeleteItemsAction extends Action     {/* marker */}
