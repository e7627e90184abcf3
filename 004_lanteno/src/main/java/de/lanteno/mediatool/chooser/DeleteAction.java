/*
 * Action type whose default implementation, per the binding annotation, is DeleteFoldersAction.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DeleteFoldersAction.class)
public interface DeleteAction extends Action { }
