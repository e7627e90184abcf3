package de.lanteno.mediatool.browser.actions;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

/**
 * Marker type for toolbar actions; the annotation names OpenFileAction as its binding.
 */
@Binding2(OpenFileAction.class)
public interface ToolbarAction extends Action {

}
