/*
 * Action type for removing a tag, bound by default to RemoveTagActionImpl.
 */
package de.lanteno.mediatool.tagedit;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(
        value = RemoveTagActionImpl.class
)
public interface RemoveTagAction extends Action {
}
