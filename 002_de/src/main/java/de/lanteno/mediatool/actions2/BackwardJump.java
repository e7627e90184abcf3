/*
 * Marks a player action for backward jumps, bound by default to PreviousMarkerAction.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = PreviousMarkerAction.class)
public interface BackwardJump extends PlayerAction {

}
