package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Annotated with ToolbarActionImpl as its implementation. Declares nothing beyond Action.
 */
@ImplementedBy(ToolbarActionImpl.class)
public interface ToolbarAction extends Action {
    
}
