package de.lanteno.mediatool.dialogs;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Action for performing metadata maintenance.
 *
 */
@DefaultImplementation(MetaDataMaintenanceAction.class)
public interface MetaDataAction extends Action
{

}
