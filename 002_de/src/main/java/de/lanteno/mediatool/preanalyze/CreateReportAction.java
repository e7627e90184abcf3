package de.lanteno.mediatool.preanalyze;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * The injection binding resolves this interface to CreateReportActionImpl.
 */
@ImplementedBy(CreateReportActionImpl.class)
public interface CreateReportAction extends Action {

}
