/*
 * Action type whose default binding is ShowMetadataFileActionImpl; it adds no members.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value = ShowMetadataFileActionImpl.class)
public interface ShowMetadataFileAction extends Action {
    // Marker interface only
}
