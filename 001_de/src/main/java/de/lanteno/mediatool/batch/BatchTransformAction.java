package de.lanteno.mediatool.batch;

import javax.swing.Action;

import de.lanteno.inject.binding.Binding2;

/**
 * Injecting this interface yields BatchImageTransformAction.
 */
@Binding2(implementation = BatchImageTransformAction.class)
public interface BatchTransformAction extends Action {

}
