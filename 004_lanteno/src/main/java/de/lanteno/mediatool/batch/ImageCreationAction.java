package de.lanteno.mediatool.batch;

import de.lanteno.inject.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Names BatchImageTransformAction as the implementation injected by default.
 */
@DefaultImplementation(implementation = BatchImageTransformAction.class)
public interface ImageCreationAction extends Action{

}
