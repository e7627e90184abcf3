/*
 * Action interface for showing an item's cache folder, bound by annotation to
 * RevealCacheDirActionImpl as its default implementation.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(RevealCacheDirActionImpl.class)
public interface RevealCacheDirAction extends Action {}
