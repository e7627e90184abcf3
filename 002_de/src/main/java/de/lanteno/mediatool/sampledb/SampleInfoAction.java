/*
 * Action type for showing sample info, with ShowSampleInfoAction named as its default
 * implementation.
 */
package de.lanteno.mediatool.sampledb;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(ShowSampleInfoAction.class)
public interface SampleInfoAction extends Action {
	
	// marker interface only
	
}
