/*
 * Action type for toolbar entries, with OpenFileAction declared as its default implementation.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(OpenFileAction.class)
public interface ToolbarAction extends Action {

}
