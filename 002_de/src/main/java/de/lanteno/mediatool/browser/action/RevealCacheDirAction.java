package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Annotated with RevealCacheDirActionImpl as its implementation. Declares nothing beyond Action.
 */
@ImplementedBy(RevealCacheDirActionImpl.class)
public interface RevealCacheDirAction extends Action {}
