/*
 * Action type for the default open command, bound to OpenDefaultAction by default.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(OpenDefaultAction.class)
public interface OpenDefaultCommand extends Action {

}
