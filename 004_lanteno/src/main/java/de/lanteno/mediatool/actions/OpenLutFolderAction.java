/*
 * Opens the camera LUT folder that LutFolders reports, using FileOpener. An IOException thrown in
 * the attempt is reported through ErrorHandler, with the action registry and the window that fired
 * the event.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.app.core.ActionRegistry;
import de.lanteno.media.components.luts.LutFolderType;
import de.lanteno.media.components.luts.LutFolders;
import de.lanteno.mediatool.ErrorHandler;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.FileOpener;
import de.lanteno.shared.actions.SimpleAction;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconShape;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.SwingResources;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.inject.Inject;

public class OpenLutFolderAction extends SimpleAction {

	private final ActionRegistry parent;
	private final FileOpener fileOpener;
	private final LutFolders lutLocator;

	@Inject
	public OpenLutFolderAction(ActionRegistry parent, FileOpener fileOpener, LutFolders lutLocator) {
		// The label comes from the Actions.OpenLutFolder resource; the icon is the magnifier
		// circle shape in regular style, tinted light gray.
		super(Resources.getString("Actions.OpenLutFolder"), SwingResources.getIcon(IconShape.MAGNIFIER_CIRCLE.getId(), IconStyle.REGULAR, ThemeConstants.LIGHT_GRAY));
		this.parent = parent;
		this.fileOpener = fileOpener;
		this.lutLocator = lutLocator;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Only the CAMERA_LUTS folder type is opened. Exceptions other than IOException are
			// not caught here.
			fileOpener.open(lutLocator.getFolder(LutFolderType.CAMERA_LUTS));
		} catch (IOException e1) {
			ErrorHandler.reportException(parent, ComponentUtils.windowFor(e), e1);
		}
	}
}
