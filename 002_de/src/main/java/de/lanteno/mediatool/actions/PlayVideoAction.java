package de.lanteno.mediatool.actions;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(DefaultPlayVideoAction.class)
public interface PlayVideoAction extends Action {
}
