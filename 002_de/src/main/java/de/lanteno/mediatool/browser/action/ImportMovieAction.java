package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Annotated with ImportMovieActionImpl as its implementation. Declares nothing beyond Action.
 */
@ImplementedBy(ImportMovieActionImpl.class)
public interface ImportMovieAction extends Action {
}
