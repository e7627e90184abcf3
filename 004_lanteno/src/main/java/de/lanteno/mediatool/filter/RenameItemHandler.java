package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.app.ui.ActionRegistry;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.mediatool.Resources;
import de.lanteno.storage.MediaFile;
import de.lanteno.storage.TransferOption;
import de.lanteno.storage.util.IndexStore;
import de.lanteno.swing.dialogs.MessageDialogs;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

/**
 * Rename flow: silent checks first, then warnings, then a suffix-change confirmation, then the
 * move, and finally listener notification.
 */
public class RenameItemHandler {
	
	protected ActionRegistry host;
	protected VolumeService fileOperations;
	protected Component parent;
	
	private ItemRenameListener listener;
	
	public RenameItemHandler(ActionRegistry host, VolumeService fileOperations, Component parent) {
		this.host = host;
		this.fileOperations = fileOperations;
		this.parent = parent;
	}
	
	public void setListener(ItemRenameListener listener) {
		// Only one listener is allowed; a second call throws IllegalStateException.
		Preconditions.checkState(this.listener == null, "Currently only one listener allowed");
		this.listener = listener;
	}
	
	public boolean canRename(MediaFile item) {
		return item.isWritable();
	}

	/**
	 * A false result rejects the name quietly, with no dialog.
	 */
	public boolean isValidName(MediaFile item, String value) {

		// guard against null or empty values
		if (Strings.isNullOrEmpty(value)) {
			return false;
		}

		// no change
		if (value.equals(item.getName())) {
			return false;
		}

		return true;
	}
	
	// we perform some additional checks and print out a warning if one of them fails
	// if this method returns non-null, a warning is displayed
	public String validateName(MediaFile item, String value) {

		// if a file with the new name already exists within the same parent
		// directory, we have to give up
		if (item.getParent().filter(eval -> value.equals(eval.getName())).findFirst().isPresent()) {
			return Resources.getString("RenameItemDialog.Warnings.AlreadyExists");
		}

		// Writability is checked again here because validateName can be called on its own.
		if (!item.isWritable()) {
			return Resources.getString("RenameItemDialog.Warnings.NotWritable");
		}
		
		// Names with a leading dot are refused, e.g. ".clip.mov".
		if (value.startsWith(".")) {
			return Resources.getString("RenameItemDialog.Warnings.IllegalNameStartsWithDot");
		}
		
		return null;
		
	}
	
	// if this method returns non-null, users must confirm the rename operation
	public String checkSuffixChange(MediaFile item, String value) {
		String oldSuffix = IndexStore.getSuffix(item.getName());
		String newSuffix = IndexStore.getSuffix(value);
		// A missing suffix counts as empty, so adding or removing a suffix asks for confirmation.
		// Case is ignored, so "a.MOV" to "a.mov" does not ask.
		if (null == oldSuffix) oldSuffix = "";
		if (null == newSuffix) newSuffix = "";
		// if file suffix has been altered, confirm operation
		if (!newSuffix.equalsIgnoreCase(oldSuffix)) {
			return String.format(Resources.getString("RenameItemDialog.Warnings.SuffixChanged"), oldSuffix, newSuffix);
		}
		return null;
	}	

	public boolean renameItem(MediaFile item, String value) {
		if ( !canRename(item) ) {
			return false;
		}
		if ( !isValidName(item, value) ) {
			return false;
		}
		try {
			String gate = validateName(item, value);
			if ( null != gate ) {
				MessageDialogs.showMessage(parent, gate, "", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			gate = checkSuffixChange(item, value);
			if ( null != gate ) {
				int result = MessageDialogs.showConfirm(parent, gate, "", JOptionPane.YES_NO_OPTION);
				// Only an explicit YES goes ahead; any other dialog result cancels the rename.
				if ( result != JOptionPane.YES_OPTION ) {
					return false;
				}
			}
			LoggerFactory.getLogger(getClass().getName()).debug(MessageFormat.format("setValueAt {0}, was {1}", value, item.getName()));
			MediaFile outItem = item.getParent().resolve(value);
			// The paths differ but match when case is ignored, as in "clip.mov" to "Clip.mov", so
			// only the letter case of the name changes.
			if ( !outItem.getPath().equals(item.getPath()) && outItem.getPath().toString().equalsIgnoreCase(item.getPath().toString()) ) {
				// only the case of the name changes; the destination may be replaced
				fileOperations.move(item, outItem, TransferOption.REPLACE_EXISTING);
			} else {
				fileOperations.move(item, outItem);
			}
			// The listener hears about the rename only after the move has succeeded.
			if ( listener != null ) {
				listener.itemRenamed(item, outItem);
			}
			return true;
		} catch (Exception ex) {
			// Any failure, including a failed move, is shown to the user and reported as false.
			ErrorReporter.report(host, SwingUtilities.getWindowAncestor(parent), ex);
			return false;
		}
	}
	
	public boolean renameFromBrowser(MediaItem item, String value) {
		try {
			// This catch also covers failures while getting the file from the item.
			return renameItem(item.getFile(), value);
		} catch (Exception ex) {
			ErrorReporter.report(host, SwingUtilities.getWindowAncestor(parent), ex);
			return false;
		}
	}

}
