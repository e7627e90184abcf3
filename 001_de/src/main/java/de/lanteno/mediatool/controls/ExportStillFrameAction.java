/*
 * Action that exports the currently shown video frame as a still image. It returns at once when
 * the host has no video, pauses playback, then opens a SaveFrameDialog filled with stored export
 * settings and the stream's display resolution. The dialog and the FrameExtractWorker it starts
 * reach the host, logger, exporter, player and settings through this action, so these fields are
 * shared package state.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.mediatool.stills.StillFrameExportSettingsIo;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.swing2.SwingApplication;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

public class ExportStillFrameAction extends BasePlayerAction {

	final SwingApplication exporter;
	/**
	 * Used by the extract worker to look up and add metadata for a newly written file.
	 */
	final IndexControl player;
	final CustomConfigLoader settings;


	@Inject
	public ExportStillFrameAction(
			PlaybackController context,
			SwingApplication exporter,
			IndexControl player,
			CustomConfigLoader settings) {
		super(Resources.getText("Player.Actions.ExportStillFrame"), context);
		this.exporter = exporter;
		this.player = player;
		this.settings = settings;
		setDescription(Resources.getText("Player.Actions.ExportStillFrame.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		if (!host.hasVideo()) {
			return;
		}

		// ensure that the player is paused
		host.pause();

		// show save dialog
		showSaveDialog();
	}


	private void showSaveDialog() {
		// The renderer is cast to Component to find its enclosing window, which becomes the
		// dialog's parent; getWindowAncestor gives null when the renderer is not inside a window.
		Window owner = SwingUtilities.getWindowAncestor((Component) host.getRenderer());
		StillFrameExportSettings options = new StillFrameExportSettings();
		
		// Stored settings are loaded first, so the resolution set next always replaces any stored
		// one with the stream's display size.
		StillFrameExportSettingsIo.loadSettings(options, settings.getSettings());
		VideoStream frame = host.getVideoStream();
		options.setResolution(frame.getDisplayWidth(), frame.getDisplayHeight());
		new SaveFrameDialog(
				this,
				owner,
				Resources.getText("SaveFrameDialog.Title"),
				frame,
				options).showDialog();
	}

}
