/*
 * The send feedback action binding; its default implementation is DefaultSendFeedbackAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DefaultSendFeedbackAction.class)
public interface SendFeedbackAction extends Action {
}
