/*
 * Validates a proposed file name, asks the user about conflicts, then copies the file under the
 * new name through the media manager and notifies at most one listener. The checks run in a fixed
 * order. An unwritable file or an invalid name fails silently. An existing name, a read-only file
 * or a leading dot shows a warning and stops. A changed extension asks for confirmation.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.CopyOption;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ErrorDialogs;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

/**
 * Renames a file by copying it through the media service once validation and user dialogs have
 * passed; failures are reported through ErrorDialogs.
 */
public class ItemRenamer {
	protected SwingApplication application;
	
	protected MediaManager mediaService;

	protected Component parent;

	private RenameListener listener;

	public ItemRenamer(SwingApplication application, MediaManager mediaService, Component parent) {
		this.application = application;
		this.mediaService = mediaService;
		this.parent = parent;
	}

	public void setListener(RenameListener listener) {
		// Throws IllegalStateException on a second call, even with the same listener, and nothing
		// here replaces or removes the listener.
		Preconditions.checkState(this.listener == null, "Currently only one listener allowed");
		this.listener = listener;
	}
	
	public boolean isWritable(RegularFile item) {
		return item.isWritable();
	}

	/**
	 * Rejects null, empty and unchanged names; a name that differs only in case passes.
	 */
	public boolean isValidNewName(RegularFile objectToRename, String newName) {
		if (Strings.isNullOrEmpty(newName)) {
			return false;
		}
		if (newName.equals(objectToRename.getName())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first warning found, checking sibling names first, then writability, then a
	 * leading dot. Null means there is nothing to warn about.
	 */
	public String findNameWarning(RegularFile objectToRename, String newName) {
		// SameNamePredicate compares names exactly, case included, so renaming "a.jpg" to "A.jpg"
		// finds no clash here.
		final Iterable<RegularFile> sameName = objectToRename.getParent().findChildren(new SameNamePredicate(this, newName));
		if (sameName.iterator().hasNext()) {
			return Resources.getString("RenameItemDialog.Warnings.AlreadyExists");
		}
		if (objectToRename.isWritable() == false) {
			return Resources.getString("RenameItemDialog.Warnings.NotWritable");
		}
		if (newName.startsWith(".")) {
			return Resources.getString("RenameItemDialog.Warnings.IllegalNameStartsWithDot");
		}
		return null;
	}

	public String findSuffixWarning(RegularFile objectToRename, String newName) {
		String oldSuffix = FileUtils.getExtension(objectToRename.getName());
		String newSuffix = FileUtils.getExtension(newName);

		// A missing extension counts as empty, so adding or dropping one still warns. The
		// comparison ignores case, so "clip.MOV" to "clip.mov" gives no warning.
		if (oldSuffix == null) {
			oldSuffix = "";
		}
		if (newSuffix == null) {
			newSuffix = "";
		}

		if (newSuffix.equalsIgnoreCase(oldSuffix) == false) {
			return String.format(Resources.getString("RenameItemDialog.Warnings.SuffixChanged"), oldSuffix, newSuffix);
		}
		return null;
	}

	public boolean renameItem(RegularFile objectToRename, String newName) {
		// These two checks return false without showing any dialog.
		if (isWritable(objectToRename) == false) {
			return false;
		}
		if (isValidNewName(objectToRename, newName) == false) {
			return false;
		}
		try {
			String warning = findNameWarning(objectToRename, newName);
			if (warning != null) {
				JOptionPane.showMessageDialog(parent, warning, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			warning = findSuffixWarning(objectToRename, newName);
			if (warning != null) {
				final int option = JOptionPane.showConfirmDialog(parent, warning, "", JOptionPane.YES_NO_OPTION);
				// Only an explicit Yes goes ahead; No or closing the dialog (CLOSED_OPTION) cancels.
				if (option != JOptionPane.YES_OPTION) {
					return false;
				}
			}

			LoggerFactory.getLogger(getClass().getName()).debug(
					MessageFormat.format("setValueAt {0}, was {1}", newName, objectToRename.getName()));

			// The destination is resolved in the same parent folder as the original.
			final RegularFile dest = objectToRename.getParent().resolveEntry(newName);
			// a rename that only changes the case needs to replace the existing entry
			if (dest.getPath().equals(objectToRename.getPath()) == false
					&& dest.getPath().toString().equalsIgnoreCase(objectToRename.getPath().toString())) {
				// For example, renaming "a.jpg" to "A.jpg" gives paths that are unequal but equal
				// ignoring case, so this branch runs.
				mediaService.copyItem(objectToRename, dest, CopyOption.REPLACE_EXISTING);
			} else {
				// Any other rename passes no copy options.
				mediaService.copyItem(objectToRename, dest, new CopyOption[0]);
			}
			
			// The listener hears only about copies that did not throw.
			if (listener != null) {
				listener.itemRenamed(objectToRename, dest);
			}

			return true;
		} catch (Exception ex) {
			// Any exception from the checks, the dialogs or the copy is shown to the user, and the
			// method then returns false.
			ErrorDialogs.showError(application, SwingUtilities.getWindowAncestor(parent), ex);
		}
		return false;
	}

	/**
	 * Wraps renameItem so that an exception from getMediaSource is also reported in an error
	 * dialog instead of propagating.
	 */
	public boolean renameEntry(ViewItem toRename, String newName) {
		try {		
			return renameItem(toRename.getMediaSource(), newName);
		} catch (Exception ex) {
			ErrorDialogs.showError(application, SwingUtilities.getWindowAncestor(parent), ex);
		}
		return false;
	}

}
