package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by PlayOrPauseAction.
 */
@ImplementedBy(PlayOrPauseAction.class)
public interface PlayOrPauseBinding extends PlayerAction {

}
