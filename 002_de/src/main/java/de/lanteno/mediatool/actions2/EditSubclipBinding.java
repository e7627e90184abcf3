package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by EditSubclipAction.
 */
@ImplementedBy(EditSubclipAction.class)
public interface EditSubclipBinding extends PlayerAction {

}
