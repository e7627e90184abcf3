package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Requests for this interface are bound to UntagAction.
 */
@ImplementedBy(UntagAction.class)
public interface UntagActionApi extends Action {}
