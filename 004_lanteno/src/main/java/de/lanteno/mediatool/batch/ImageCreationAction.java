/*
 * Action type for image creation, bound by default to BatchImageTransformAction through the
 * DefaultImplementation annotation.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(BatchImageTransformAction.class)
public interface ImageCreationAction extends Action{

}
