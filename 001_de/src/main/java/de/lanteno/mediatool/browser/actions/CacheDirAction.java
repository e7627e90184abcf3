package de.lanteno.mediatool.browser.actions;

import de.lanteno.inject.binding.Binding2;

import javax.swing.Action;

/**
 * Injection binds this interface to ShowCacheDirAction.
 */
@Binding2(implementation = ShowCacheDirAction.class)
public interface CacheDirAction extends Action {
}
