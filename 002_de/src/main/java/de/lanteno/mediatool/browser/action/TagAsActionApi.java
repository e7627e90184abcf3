/*
 * Action type whose default implementation binding points at TagAsAction.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(TagAsAction.class)
public interface TagAsActionApi extends Action {}
