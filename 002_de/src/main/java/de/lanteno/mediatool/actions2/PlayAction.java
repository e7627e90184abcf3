package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for the play action; bound to PlayActionImpl.
 */
@ImplementedBy(PlayActionImpl.class)
public interface PlayAction extends PlayerAction {

	
}
