package de.lanteno.mediatool.browser.action;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Requests for this interface are bound to EditMultipleAction.
 */
@ImplementedBy(EditMultipleAction.class)
public interface EditMultipleActionApi extends Action {}
