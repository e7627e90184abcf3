package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Interface used as the lookup key for subclip toggling; bound to ToggleSubclipAction.
 */
@ImplementedBy(ToggleSubclipAction.class)
public interface ToggleSubclipActionApi extends PlayerAction {

}
