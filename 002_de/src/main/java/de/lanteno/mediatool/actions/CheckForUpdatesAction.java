/*
 * The action type for the update check, with CheckForUpdatesMenuAction as its default. Its
 * interface field log is implicitly static and is also used by the listener.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DefaultImplementation(value=CheckForUpdatesMenuAction.class)
public interface CheckForUpdatesAction extends Action     {

    Logger log = LoggerFactory.getLogger(CheckForUpdatesAction.class);
    
    public void setShowUpToDate(boolean v);
}
