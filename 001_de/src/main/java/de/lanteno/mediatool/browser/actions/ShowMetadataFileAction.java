package de.lanteno.mediatool.browser.actions;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

/**
 * The binding annotation names the class that supplies this type. The interface adds nothing to
 * Action.
 */
@Binding2(implementation = ShowMetadataFileActionImpl.class)
public interface ShowMetadataFileAction extends Action {
    // Marker interface only
}
