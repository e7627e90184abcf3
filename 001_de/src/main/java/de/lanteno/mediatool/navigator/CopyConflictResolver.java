package de.lanteno.mediatool.navigator;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.index.CopyPlan;
import de.lanteno.media.components.index.ResolverFactory;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonType;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * A factory for a copy plan via a modal dialog.
 * 
 *
 */
class CopyConflictResolver implements ResolverFactory {

	final FileDropHandler owner;
    /**
     * Keeps the last dialog, so an "always use this action" choice made there applies to later
     * conflicts handled by this resolver.
     */
    private ConflictsDialog dialog;

	CopyConflictResolver(FileDropHandler provider) {
		this.owner = provider;
	}

    @Override
    public CopyPlan resolve(File targetFile, FsNode sourceFile) {
    	// reuse the resolution chosen with "always use this action"
    	if (dialog != null && dialog.getResolution() != null) {
    		// Once a resolution is stored, no dialog is shown again for later files.
    		return new CopyPlan(targetFile, sourceFile, dialog.getResolution());
    	}

    	// show a modal dialog.
        dialog = new ConflictsDialog(SwingUtilities.getWindowAncestor(owner.getComponent()), 
                Resources.getText("Actions.Copy"), ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON, targetFile, sourceFile);
        // May be null. buildResult() returns null when no action button is selected.
        return (CopyPlan) dialog.showForResult();
    }
    
}
