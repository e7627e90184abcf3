/*
 * Action type for tag operations, with RemoveTagAction named as its default implementation.
 */
package de.lanteno.mediatool.sampledb;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(RemoveTagAction.class)
public interface TagAction extends Action {

	// marker interface only
}
