package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding for the composite play toggle, supplied by PlayOrPauseToggleAction.
 */
@ImplementedBy(PlayOrPauseToggleAction.class)
public interface PlayOrPauseToggleBinding extends CompositeAction {

}
