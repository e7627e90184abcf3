/*
 * Action type whose default implementation binding points at TranscodingAction.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(TranscodingAction.class)
public interface TranscodingActionApi extends Action {}
