package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(SetRatingActionImpl.class)
public interface SetRatingAction extends Action {
}
