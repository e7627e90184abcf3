/*
 * Action type whose default implementation binding points at SpeedCheckAction.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(SpeedCheckAction.class)
public interface SpeedCheckActionApi extends Action {}
