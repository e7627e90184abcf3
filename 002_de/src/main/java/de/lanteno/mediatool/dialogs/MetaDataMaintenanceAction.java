/*
 * Action on the selected regular files that opens the metadata maintenance dialog. The dialog and
 * its background worker reach back into this action for its selection, its injected MetadataStore
 * and its logger to carry out the rewrite.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.support.DeprecatedMarker;
import de.lanteno.common.Inject;
import javax.annotation.Nullable;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for performing metadata maintenance.
 *
 */
public class MetaDataMaintenanceAction extends AbstractSelectionAction<RegularFile> implements MetaDataAction
{
	/**
	 * Store whose setItemFlag the rewrite worker calls for each file.
	 */
	@Inject
	MetadataStore service;

	/**
	 * Logger shared with MetaDataRewriteWorker, which logs skipped, rewritten and failed files
	 * through it.
	 */
	Logger log = LoggerFactory.getLogger(MetaDataAction.class.getName());
	
	/**
	 * A null name falls back to the label from the resources.
	 */
	public MetaDataMaintenanceAction(@Nullable @DeprecatedMarker String name)
	{
		super(name != null ? name : Resources.getString("Browser.Actions.MetaDataMaintenance"));
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final Window owner = SwingEvents.findWindow(e);
		// The window found from the event serves as the dialog's parent and also as the owner of
		// the progress and error dialogs.
		new MetaDataMaintenanceDialog(this, owner, Resources.getString("MetaDataMaintenanceDialog.Title"), owner).showAndGetResult();
	}
}
