/*
 * A predicate that accepts a volume exactly when its group is VolumeKind.WORKSPACE, compared by
 * identity. ClearWorkspaceActionImpl uses it to choose which volumes to remove.
 */
package de.lanteno.mediatool.navigator.actions;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.media.components.index.VolumeProvider;

class WorkspaceFilter implements Predicate<VolumeProvider> {

    final ClearWorkspaceActionImpl owner;

    WorkspaceFilter(ClearWorkspaceActionImpl owner) {
	this.owner = owner;
    }

    public boolean isWorkspace(final VolumeProvider volume) {
	return VolumeKind.WORKSPACE == volume.getGroup();
    }

    @Override
    public boolean apply(final VolumeProvider input) {
	return isWorkspace(input);
    }

}
