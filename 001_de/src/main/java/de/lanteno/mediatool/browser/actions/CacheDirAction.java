/*
 * Action type whose default binding is ShowCacheDirAction.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ShowCacheDirAction.class)
public interface CacheDirAction extends Action {
}
