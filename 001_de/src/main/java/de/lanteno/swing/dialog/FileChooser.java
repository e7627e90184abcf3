/*
 * Builder for a folder picker that returns the chosen directory, or an empty Optional when the
 * user cancels; parent, title and directory are all optional. Outside Windows it shows an AWT
 * FileDialog on the event dispatch thread with apple.awt.fileDialogForDirectories switched on for
 * the duration. On Windows it shows the native COM folder dialog on a new single-thread executor
 * and blocks the caller until that dialog closes.
 */
package de.lanteno.swing.dialog;

import com.google.common.base.Strings;

import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Shobjidl;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.process.Platform;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.WindowUtils;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileChooser {

	private Window parent;
	private String title;
	private File directory;

	public FileChooser parent(Window parent) {
		this.parent = parent;
		return this;
	}

	public FileChooser title(String title) {
		this.title = title;
		return this;
	}

	public FileChooser directory(File directory) {
		this.directory = directory;
		return this;
	}

	public Optional<File> show() {
		File result;
		if (!Platform.isWindows()) {
			// Fails here when called off the event dispatch thread; the Windows branch has no such
			// check.
			ThreadChecks.assertEventDispatchThread();
			FileDialog dialog = FileDialogs.createFileDialog(parent, this.title, FileDialog.LOAD);

			if (directory != null) {
				dialog.setDirectory(directory.getPath());
			}

			try {
				// lets the macOS file dialog choose directories
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
				dialog.setVisible(true);
			} finally {
				// Reset in finally, so later file dialogs go back to picking files even if showing
				// throws.
				System.setProperty("apple.awt.fileDialogForDirectories", "false");
			}

			// getFile is null when the user cancels.
			result = dialog.getFile() != null ? new File(dialog.getDirectory(), dialog.getFile())
					: null;
		} else {
			// A new thread on each call gives COM an apartment-threaded thread of its own,
			// initialized and uninitialized inside the task.
			ExecutorService exec = Executors.newSingleThreadExecutor();

			try {
				Future<File> future = exec.submit(() -> {
					Objbase.initializeCom(COINIT.COINIT_APARTMENTTHREADED.value());
					Shobjidl.IFileDialog dialog = null;
					try {
						dialog = Objbase.createInstance(Shobjidl.fileOpenDialogClsid, null,
								Objbase.clsctxInprocServer, Shobjidl.fileDialogIid,
								Shobjidl.IFileDialog.class);

						// Folders only, limited to file system items.
						dialog.SetOptions(
								Shobjidl.FILEOPENDIALOGOPTIONS.FOS_PICKFOLDERS.value() | Shobjidl.FILEOPENDIALOGOPTIONS.FOS_FORCEFILESYSTEM.value());
						if (!Strings.isNullOrEmpty(title)) {
							dialog.SetTitle(title);
						}

						if (directory != null) {
							dialog.SetFolder(directory.toPath());
						}

						// Show returns false on cancel, which leads to null and then an empty
						// Optional.
						if (dialog.Show(WindowUtils.getHandle(parent))) {
							return dialog.getResultAsPath().toFile();
						}
						return null;

					} finally {
						// Release and then uninitialize, in that order, on every path out of the
						// task.
						Unknwn.IUnknown.SafeRelease(dialog);
						Objbase.CoUninitialize();
					}
				});

				// Blocks the calling thread until the dialog closes; any failure, including one
				// inside the task, is rethrown wrapped in a RuntimeException.
				result = future.get();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				// Shuts the one-thread pool down so no thread is left behind per call.
				exec.shutdownNow();
			}

		}

		return Optional.ofNullable(result);
	}

}
