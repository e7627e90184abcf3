/*
 * Action type bound by default to AddToWorkspaceAction, offering a shared logger that its
 * implementations use.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DefaultImplementation(AddToWorkspaceAction.class)
public interface MediaAction extends Action {
    Logger logger = LoggerFactory.getLogger(MediaAction.class);
}
