/*
 * Action labeled from "ClearTmpDataAction.Name" that opens a ClearTmpDataDialog with OK and Cancel
 * buttons and hands that dialog this action.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearTmpDataAction extends AbstractAction {
	
	/**
	 * These fields are filled only when the instance comes from an injector, as
	 * GeneralPreferencesPanel gets it. An instance built with new has them null.
	 */
	@Inject
	SwingApplication application;
	
	@Inject
	IndexControl tempDataManager;
	
	@Inject
	MediaMetadataCache mediaCache;
	
	Logger log = LoggerFactory.getLogger(getClass());
	
	public ClearTmpDataAction() {
		super(Resources.getString("ClearTmpDataAction.Name"));
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		new ClearTmpDataDialog(this, SwingEvents.findWindow(e), Resources.getString("ClearTmpDataAction.Dialog.Title"), DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON)
				.showAndGetResult();
	}
}
