package de.lanteno.mediatool.preanalyze;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * The injection binding resolves this interface to PreanalyzeActionImpl.
 */
@ImplementedBy(PreanalyzeActionImpl.class)
public interface PreanalyzeAction extends Action {

}
