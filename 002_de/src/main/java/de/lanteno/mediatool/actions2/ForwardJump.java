/*
 * Marks a player action for forward jumps, bound by default to ForwardJumpAction.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = ForwardJumpAction.class)
public interface ForwardJump extends PlayerAction {

}
