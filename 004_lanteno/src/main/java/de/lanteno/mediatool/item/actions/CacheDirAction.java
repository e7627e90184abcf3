package de.lanteno.mediatool.item.actions;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Injecting this interface yields a ShowCacheDirAction.
 */
@ImplementedBy(implementation = ShowCacheDirAction.class)
public interface CacheDirAction extends Action {}
