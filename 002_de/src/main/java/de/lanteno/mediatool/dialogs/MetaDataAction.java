package de.lanteno.mediatool.dialogs;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Action for performing metadata maintenance.
 *
 */
@ImplementedBy(MetaDataMaintenanceAction.class)
public interface MetaDataAction extends Action
{

}
