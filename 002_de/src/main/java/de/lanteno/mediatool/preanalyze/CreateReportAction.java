/*
 * Declares the report action type; @DefaultImplementation names CreateReportActionImpl as its
 * implementing class.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(CreateReportActionImpl.class)
public interface CreateReportAction extends Action {

}
