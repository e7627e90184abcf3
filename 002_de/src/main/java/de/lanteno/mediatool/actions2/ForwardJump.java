package de.lanteno.mediatool.actions2;

import de.lanteno.inject.binding.ImplementedBy;

/**
 * Player action that injection binds to ForwardJumpAction by default.
 */
@ImplementedBy(value = ForwardJumpAction.class)
public interface ForwardJump extends PlayerAction {

}
