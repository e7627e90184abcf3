package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Annotated with OpenItemActionImpl as its implementation. Declares nothing beyond Action.
 */
@ImplementedBy(OpenItemActionImpl.class)
public interface OpenItemAction extends Action {
}
