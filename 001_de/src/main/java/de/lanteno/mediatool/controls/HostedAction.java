package de.lanteno.mediatool.controls;

import javax.swing.Action;

/**
 * An action of the player controls, obtained from the container (see PlayerActionFactory) and
 * placed on buttons and menus.
 */
public interface HostedAction extends Action {
}
