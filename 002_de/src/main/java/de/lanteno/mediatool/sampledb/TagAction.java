package de.lanteno.mediatool.sampledb;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Has no methods of its own; the annotation names RemoveTagAction as its implementation.
 */
@ImplementedBy(RemoveTagAction.class)
public interface TagAction extends Action {

	// marker interface only
}
