/*
 * Action type whose default implementation binding points at EditMultipleAction.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(EditMultipleAction.class)
public interface EditMultipleActionApi extends Action {}
