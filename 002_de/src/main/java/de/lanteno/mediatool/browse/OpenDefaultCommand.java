package de.lanteno.mediatool.browse;

import de.lanteno.inject.annotation.ImplementedBy;

import javax.swing.Action;

/**
 * OpenDefaultAction is the default implementation bound for injection.
 */
@ImplementedBy(OpenDefaultAction.class)
public interface OpenDefaultCommand extends Action {

}
