/*
 * Declares the preanalyze action type, implemented by default by PreanalyzeActionImpl.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(PreanalyzeActionImpl.class)
public interface PreanalyzeAction extends Action {

}
