package de.lanteno.mediatool.browser.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * DefaultImplementation names RemoveTagsActionImpl as the class bound to this interface.
 */
@DefaultImplementation(value = RemoveTagsActionImpl.class)
public interface RemoveTagsAction extends Action
{
}
