/*
 * Action interface for importing clip data, bound by annotation to ImportMovieActionImpl as its
 * default implementation.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ImportMovieActionImpl.class)
public interface ImportMovieAction extends Action {
}
