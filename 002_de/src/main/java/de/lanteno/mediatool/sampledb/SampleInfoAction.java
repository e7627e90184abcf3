package de.lanteno.mediatool.sampledb;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Has no methods of its own; the annotation names ShowSampleInfoAction as its implementation.
 */
@ImplementedBy(ShowSampleInfoAction.class)
public interface SampleInfoAction extends Action {
	
	// marker interface only
	
}
