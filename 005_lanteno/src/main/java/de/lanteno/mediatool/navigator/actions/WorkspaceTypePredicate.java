/*
 * Predicate that accepts a provider when its status info is the WORKSPACE constant itself,
 * compared by identity; ClearWorkspaceActionImpl uses it to pick the providers to remove.
 */
package de.lanteno.mediatool.navigator.actions;

import com.google.common.base.Predicate;

import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.MediaProviderType;

class WorkspaceTypePredicate implements Predicate<MediaProvider> {
	

	public boolean isWorkspace(MediaProvider workspace) {
		return  MediaProviderType.WORKSPACE == workspace.getStatusInfo();
	}


	@Override
	public boolean apply(MediaProvider input) {
		return isWorkspace(input);
	}

}
