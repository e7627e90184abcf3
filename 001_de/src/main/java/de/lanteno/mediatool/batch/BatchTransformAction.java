/*
 * Action contract for batch image transform, with BatchImageTransformAction named as default.
 */
package de.lanteno.mediatool.batch;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(BatchImageTransformAction.class)
public interface BatchTransformAction extends Action {

}
