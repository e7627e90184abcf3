package de.lanteno.mediatool.browser.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.Binding2;

/**
 * Binding2 names RemoveTagsActionImpl as the class bound to this interface.
 */
@Binding2(value = RemoveTagsActionImpl.class)
public interface RemoveTagsAction extends Action
{
}
