package de.lanteno.mediatool.actions;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(DefaultSendFeedbackAction.class)
public interface SendFeedbackAction extends Action {
}
