/*
 * Action contract for revealing a node's cache folder; ShowCacheDirAction is its default binding.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ShowCacheDirAction.class)
public interface CacheDirAction extends Action {}
