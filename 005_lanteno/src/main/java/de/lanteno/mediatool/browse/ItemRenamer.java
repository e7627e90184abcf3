package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.vfs.CloseableIterable;
import de.lanteno.vfs.CopyOption;
import de.lanteno.content.RegularFile;
import de.lanteno.vfs.util.FileNames;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

/**
 * Rename items.
 * <p>
 * Warns the user if the new name already exists, the item is not writable,
 * the name starts with a dot or the file suffix changes.
 */
public class ItemRenamer
{
	protected de.lanteno.app.desktop.Application context;
	protected de.lanteno.media.components.mediamanager.ProviderRegistry fileOperations;
	protected Component parent;
	private RenameListener listener;

	public ItemRenamer(de.lanteno.app.desktop.Application context,
			de.lanteno.media.components.mediamanager.ProviderRegistry fileOperations, Component parent) {
		this.context = context;
		this.fileOperations = fileOperations;
		this.parent = parent;
	}

	public void setListener(RenameListener listener) {
		// A second call throws IllegalStateException, so the listener can be set once and never
		// replaced or removed.
		Preconditions.checkState(this.listener == null, "Currently only one listener allowed");
		this.listener = listener;
	}

	/**
	 * Used to determine user alert if an entry cannot be renamed (before edit
	 * starts).
	 *
	 * @return whether the given entry may be renamed
	 */
	public boolean isWritable(RegularFile item) {
		return item.isWritable();
	}

	/**
	 * Does validate the entries new name.
	 *
	 * @param item
	 * @param newName
	 *
	 * @return whether the given entry may be renamed to the given name
	 */
	public boolean isValidName(RegularFile item, String newName) {
		if (Strings.isNullOrEmpty(newName))
			return false;

		// no real change?
		if (newName.equals(item.getName()))
			return false;

		return true;
	}

	/**
	 * Determine if it is OK to rename the given entry to given value... Suggest
	 * no-go if the same name already exists in current dir.
	 *
	 * @return warning translated for the user or null
	 */
	public String checkNameWarning(RegularFile item, String name) {
		// Exact, case-sensitive name match among siblings. The listing is closed even when a match
		// returns early.
		try (CloseableIterable children = item.getParent().listChildren(entry -> name.equals(entry.getName()))) {
			if (children.findFirst().isPresent())
				return Resources.getText("RenameItemDialog.Warnings.AlreadyExists");
		}

		// Checks run in order and the first hit wins, so an existing name is reported before a
		// write problem.
		if (!item.isWritable())
			return Resources.getText("RenameItemDialog.Warnings.NotWritable");

		if (name.startsWith("."))
			return Resources.getText("RenameItemDialog.Warnings.IllegalNameStartsWithDot");

		return null;
	}

	/**
	 * Show warning (if any) for attempts to change the filename suffix.
	 *
	 * @param item
	 *            the item to be renamed
	 * @param name
	 *            the new name
	 * @return warning translated describing local warning hint to user or null
	 */
	public String suffixWarning(RegularFile item, String name) {
		String oldSuffix = FileNames.getSuffix(item.getName());
		String newSuffix = FileNames.getSuffix(name);
		// A missing suffix counts as empty, so adding or dropping one still warns. Case is
		// ignored: "a.MOV" to "a.mov" gives no warning.
		if (oldSuffix == null)
			oldSuffix = "";
		if (newSuffix == null)
			newSuffix = "";
		if (!newSuffix.equalsIgnoreCase(oldSuffix)) {
			return String.format(Resources.getText("RenameItemDialog.Warnings.SuffixChanged"), oldSuffix, newSuffix);
		}
		return null;
	}

	/**
	 * Try to rename an entry to newName, may pop dialogs to user.
	 *
	 * If rename did succeed the listener (if any) is notified.
	 *
	 * @return true iff name of item did really changed (validity and pre-checks
	 *         passed).
	 */
	public boolean rename(RegularFile item, String name) {
		// These two checks fail silently with no dialog shown to the user.
		if (!isWritable(item) || !isValidName(item, name))
			return false;
		try {
			String warning = checkNameWarning(item, name);
			if (warning != null) {
				OptionDialog.showMessageTitled(parent, warning, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}

			String suffixWarning = suffixWarning(item, name);
			if (suffixWarning != null) {
				int r = OptionDialog.showConfirmTitled(parent, suffixWarning, "", JOptionPane.YES_NO_OPTION);
				// Only YES_OPTION goes on with the rename. Any other result cancels it.
				if (r != JOptionPane.YES_OPTION) {
					return false;
				}
			}

			LoggerFactory.getLogger(getClass().getName())
					.debug(MessageFormat.format("setValueAt {0}, was {1}", name, item.getName()));
			RegularFile newItem = item.getParent().resolve(name);
			// a change of case only must replace the existing entry
			if (!newItem.getPath().equals(item.getPath())
					&& newItem.getPath().toString().equalsIgnoreCase(item.getPath().toString())) {
				// Example: "clip.mov" to "Clip.mov" gives paths that differ but match ignoring
				// case.
				fileOperations.move(item, newItem, CopyOption.REPLACE_EXISTING);
			} else {
				fileOperations.move(item, newItem);
			}
			if (listener != null) {
				// Reached only when the move did not throw; the listener gets the old item and the
				// resolved new one.
				listener.itemRenamed(item, newItem);
			}
			return true;
		}
		catch (Exception t) {
			// Any failure from the checks or the move shows an error and returns false, and the
			// listener is not notified.
			ErrorDialogs.showError(context, SwingUtilities.getWindowAncestor(parent), t);
			return false;
		}
	}

	/**
	 * Does rename the item.
	 *
	 * @param e
	 *             the item to be renamed
	 *
	 * @param name
	 *             the new name
	 *
	 * @return true iff name of item did really changed.
	 */
	public boolean renameEntry(BrowseItem e, String name) {
		try {
			RegularFile item = e.getItem();
			// Exceptions from getItem are reported the same way as rename failures.
			return rename(item, name);
		}
		catch (Exception t) {
			ErrorDialogs.showError(context, SwingUtilities.getWindowAncestor(parent), t);
			return false;
		}
	}

}
