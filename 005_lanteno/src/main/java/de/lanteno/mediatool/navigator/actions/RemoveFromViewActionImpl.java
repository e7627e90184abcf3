/*
 * Action that removes the injected provider from the registry and then records in the application
 * settings that the user removed it, with one flag for read-only providers and another for Dropbox
 * ones.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.CloudService;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

/**
 * Removes a workspace.
 */
public class RemoveFromViewActionImpl extends AbstractAction implements
		RemoveFromViewAction {

	@Inject
	private ProviderRegistry workspaces;

	@Inject
	private MediaProvider workspace;

	@Inject
	private ApplicationContext settings;

	public RemoveFromViewActionImpl() {
		super(Resources.getMessage("Navigator.Actions.RemoveFromView"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		workspaces.remove(workspace);
		
		// Read-only is checked first, so a read-only Dropbox provider sets only homeRemovedByUser;
		// other providers set no flag.
		if(workspace.isReadOnly()) {
			settings.getSettings().put("homeRemovedByUser", true);
		} else if(workspace.getServiceType()== CloudService.DROPBOX){
			settings.getSettings().put("dropboxRemovedByUser", true);
		}
		

	}

}
