/*
 * Dialog for saving the current video frame as an image. It lays out an image options panel, and
 * on OK builds settings from it, proposes a file name from the media's base name, a frame time
 * code and the format's first extension, and asks for a target through an AWT save dialog. After
 * an optional overwrite prompt it closes, stores the settings for next time and starts a
 * FrameExtractWorker for the position read on OK.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.content.PathNames;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.mediatool.batch.ImageSaveControls;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.mediatool.stills.StillFrameExportSettingsIo;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

class SaveFrameDialog extends ButtonDialog<Void> {

	final StillFrameExportSettings options;
	final ExportStillFrameAction owner;
	final VideoStream frame;
	private ImageSaveControls optionsPanel;


	SaveFrameDialog(
			ExportStillFrameAction owner,
			Window parent,
			String title,
			VideoStream frame,
			StillFrameExportSettings options) {
		super(parent, title);

		this.owner = owner;
		this.frame = frame;
		this.options = options;
		// The stream's display size is the only size offered to the options panel.
		this.optionsPanel = new ImageSaveControls(Collections.singleton(frame.getDisplaySize()), options);
	}


	@Override
	protected void buildContent(Container xParent) {
		xParent.setLayout(
				new MigLayout(
						LayoutConstants.createPaddedLayout(),
						LayoutConstants.createRowsSpec(11)));
		optionsPanel.layoutControls(xParent);
	}


	@Override
	protected void onOk() {
		StillFrameExportSettings settings = optionsPanel.buildSettings();

		FileDialog dialog = new FileDialog(this);
		dialog.setMode(FileDialog.SAVE);

		String baseName = PathNames.getBaseName(owner.host.reset().getName());
		Timecode tcOffset = owner.host.getMediaFormat().getTimecode();
		TimeValue pts = owner.host.getCurrentPosition();

		/*
		 * If we have a start time tc, convert pts to tc, add it to the start time
		 * to estimate what was shown on the screen.
		 */
		TimeValue offset = tcOffset != null ? TimeValue.of(tcOffset.toRationalTime().ticks, tcOffset.toRationalTime().timebase).plus(pts) : pts;

		// fixed-frame-rate streams get one more frame of offset
		VideoStream stream = owner.host.getVideoStream();
		if (stream.isFixedFrameRate()) {
			// The extra frame is one tick of the start time code's base when there is one,
			// otherwise one frame at the stream's frame rate.
			offset = tcOffset != null ? offset.plus(TimeValue.of(1, tcOffset.getTimebase())) : offset.plus(TimeValue.ofRate(1, stream.getFrameRate()));
		}

		Timecode frameTc = Timecode.ofTicks(offset.timebase, offset.ticks);
		// For base name "clip" this gives "clip-" plus the formatted time code, a dot and the
		// format's first extension.
		String filename = String.format("%s-%s.%s", baseName, frameTc.format(), settings.getFormat().getExtensions().get(0));
		dialog.setFile(filename);
		dialog.setVisible(true);

		// getFile is null when the user cancels, and nothing happens then.
		if (dialog.getFile() != null) {
			File selected = new File(new File(dialog.getDirectory()), dialog.getFile());
			List<String> extensions = settings.getFormat().getExtensions();
			boolean addExtension = false;

			final String extension = FileUtils.getExtension(dialog.getFile());
			// A name with no extension, or one the format does not list, gets the format's first
			// extension through withExtension.
			if ((extension == null) || !extensions.contains(extension)) {
				addExtension = true;
				selected = FileUtils.withExtension(selected, extensions.get(0));
			}

			// The prompt is shown only when the extension was added here, since the file that
			// exists is then not the name the user picked; any answer but Yes (0) returns before
			// super.onOk().
			if (selected.exists() && addExtension &&
					0 != JOptionPane.showConfirmDialog(
							this,
							Resources.getText("SaveFrameDialog.ConfirmOverwriteDailog.Text"),
							Resources.getText("SaveFrameDialog.ConfirmOverwriteDialog.Title"),
							JOptionPane.YES_NO_OPTION)) {
				return;
			}

			settings.setFile(selected);
			owner.logger.debug("selected {}", settings.getFile());
			super.onOk();

			// Read before the worker writes, so the worker can tell whether the file is new.
			final boolean exists = selected.exists();

			// persist info for next time the dialog is shown...
			StillFrameExportSettingsIo.saveSettings(settings, owner.settings.getSettings());

			// The worker gets pts, the raw player position, not the time-code-adjusted offset used
			// only for the file name.
			new FrameExtractWorker(this, settings, pts, exists).execute();
		}
	}
}
