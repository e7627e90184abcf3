/*
 * Action interface for opening an item, bound by annotation to OpenItemActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(OpenItemActionImpl.class)
public interface OpenItemAction extends Action {
}
