/*
 * Action interface bound by annotation to ShowInFinderAction as its default implementation.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ShowInFinderAction.class)
public interface ToolbarAction extends Action {
    
}
