/*
 * Lets the user pick a folder and registers it as a workspace volume in the injected provider
 * registry. actionPerformed opens a file chooser owned by the event's window and passes a chosen
 * file to addFolder; cancelling the chooser does nothing. addFolder first turns away Windows paths
 * without a drive letter, then builds a platform-specific FileVolume and registers it as
 * RegistrationType.WORKSPACE. Both registries are field-injected, so they must be filled before
 * the action fires.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Preconditions;

import de.lanteno.annotation.Nullable;
import de.lanteno.app.Localized;
import de.lanteno.filesystem.VolumeException;
import de.lanteno.h.filevolume.FileVolume;
import de.lanteno.media.components.mediamanager.MountPointRegistry;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.media.components.mediamanager.RegistrationType;
import de.lanteno.media.components.mediamanager.osx.MacVolumeFactory;
import de.lanteno.mediatool.Resources;
import de.lanteno.platform.Platform;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

public class AddToWorkspaceAction extends AbstractAction implements ActionMarker {

	@Inject
	private ProviderRegistry workspace;

	@Inject
	private MountPointRegistry driveInfo;

	public AddToWorkspaceAction(@Nullable @Localized String title) {
		// A null title falls back to the localized default menu text.
		super(title != null ? title : Resources.getMessage("Menues.File.AddToWorkSpace"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		new FileChooser()
			.owner(EventWindows.windowOf(e))
			.title(Resources.getMessage("Menues.File.AddToWorkSpace.FileDialog.Title"))
			.show()
			.ifPresent(file -> addFolder(file.getName(), file, e.getSource()));
	}

	/**
	 * Throws NullPointerException for a null folder and VolumeException when the volume cannot be
	 * opened.
	 */
	protected void addFolder(String name, File folder, Object source) {

		Preconditions.checkNotNull(folder);

		// on Windows only folders reachable via a drive letter are accepted
		if (Platform.isWindows() && !FilenameUtils.getPrefix(folder.getPath()).matches("^[a-zA-Z]:.*")) {
			// FilenameUtils.getPrefix gives "C:\" for "C:\Media", which matches, but "\\server\"
			// for a UNC path such as "\\server\share", which does not, so UNC folders stop here.
			LOGGER.warn("Folder '{}' has no drive letter assignment and will be ignored", folder);
			// The warning dialog needs a component to anchor to; with any other event source the
			// folder is only logged and skipped.
			if (source instanceof Component) {
				OptionDialog
					.showMessageTitled((Component) source,
						Resources.getMessage("Menues.File.AddToWorkSpace.MappedToDriveOnly.Message"),
						Resources.getMessage("Menues.File.AddToWorkSpace.MappedToDriveOnly.Title"),
						JOptionPane.WARNING_MESSAGE);
			}
			return;
		}

		FileVolume volume;

		try {
			// On macOS the volume comes from the dedicated factory instead of FileVolume.
			if (Platform.isMac()) {
				volume = MacVolumeFactory.volumeFor(folder);
			} else if (Platform.isWindows()) {
				// mapped network drives keep the name of their drive
				if (driveInfo.mountPointFor(folder).isMappedDrive()) {
					// A mapped network drive gets a named volume carrying its drive's name; local
					// Windows folders take the plain path below.
					volume = FileVolume.openNamedVolume(folder, driveInfo.driveFor(folder).getName());
				} else {
					volume = FileVolume.openVolume(folder);
				}
			} else {
				volume = FileVolume.openVolume(folder);
			}

			workspace.register(volume, RegistrationType.WORKSPACE);

		} catch (IOException e) {
			// An IOException while opening the volume is rethrown wrapped in VolumeException, so a
			// folder that cannot be opened is never registered.
			throw new VolumeException(e);
		}
	}
}
