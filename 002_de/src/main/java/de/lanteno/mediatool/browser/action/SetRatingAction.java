/*
 * Action interface for setting a rating, bound by annotation to SetRatingActionImpl as its default
 * implementation.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(SetRatingActionImpl.class)
public interface SetRatingAction extends Action {
}
