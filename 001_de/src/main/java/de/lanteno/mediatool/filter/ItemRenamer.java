/*
 * Renames a file on disk after checks and user prompts, then tells at most one RenameListener.
 * renameItem works in this order: writability and name checks, a warning for a name clash or a bad
 * name, a yes/no confirm when the extension changes, the move through IndexControl, and finally
 * the listener call. Any failure or refusal returns false.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.MoveOption;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

public class ItemRenamer {
  protected SwingApplication session;
  protected IndexControl itemMover;
  protected Component parent;
  private RenameListener listener;

  public ItemRenamer(SwingApplication session, IndexControl itemMover, Component parent) {
    this.session = session;
    this.itemMover = itemMover;
    this.parent = parent;
  }

  /**
   * A second listener makes Guava's checkState throw IllegalStateException.
   */
  public void setListener(RenameListener listener) {
    Preconditions.checkState(this.listener == null, "Currently only one listener allowed");
    this.listener = listener;
  }

  public boolean isWritable(RegularFile item) {
    return item.canWrite();
  }

  /**
   * Returns false for a null or empty name, or for one equal to the current name, which would be a
   * rename that changes nothing.
   */
  public boolean isValidName(RegularFile item, String value) {
    if (Strings.isNullOrEmpty(value)) {
      return false;
    }
    if (value.equals(item.getName())) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Returns a localized warning, or null if the name is accepted. Checks run in order: a child of
   * item.getContainingFolder() already has the name, not writable, leading dot.
   */
  public String validateName(RegularFile item, String value) {
    // The match is exact and case-sensitive, so renaming clip.mov to CLIP.mov is not blocked here
    // when only clip.mov exists.
    if (item.getContainingFolder().filterEntries(f -> value.equals(f.getName())).first().isPresent()) {
      return Resources.getText("RenameItemDialog.Warnings.AlreadyExists");
    }

    if (!item.canWrite()) {
      return Resources.getText("RenameItemDialog.Warnings.NotWritable");
    }

    if (value.startsWith(".")) {
      return Resources.getText("RenameItemDialog.Warnings.IllegalNameStartsWithDot");
    }
    return null;
  }

  public String suffixWarning(RegularFile item, String value) {
    // Extensions are compared ignoring case, and a missing extension counts as empty. For example,
    // clip.MOV to clip.mov passes, while clip.mov to clip.mp4 warns and names both extensions.
    String extA = FileUtils.getExtension(item.getName());
    String extB = FileUtils.getExtension(value);

    if (extA == null) {
      extA = "";
    }
    if (extB == null) {
      extB = "";
    }

    if (!extB.equalsIgnoreCase(extA)) {
      return String.format(Resources.getText("RenameItemDialog.Warnings.SuffixChanged"), extA, extB);
    }

    return null;
  }

  public boolean renameItem(RegularFile item, String value) {
    // These two checks sit outside the try, so a null item throws to the caller; returning false
    // here shows no message.
    if (!isWritable(item) || !isValidName(item, value)) {
      return false;
    }

    try {
      String nameIssue = validateName(item, value);
      if (nameIssue != null) {
        JOptionPane.showMessageDialog(parent, nameIssue, "", JOptionPane.WARNING_MESSAGE);
        return false;
      }

      String suffixWarning = suffixWarning(item, value);
      if (suffixWarning != null) {
        int result = JOptionPane.showConfirmDialog(parent, suffixWarning, "", JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes goes ahead; No or closing the dialog (CLOSED_OPTION) cancels.
        if (result != JOptionPane.YES_OPTION) {
          return false;
        }
      }

      LoggerFactory.getLogger(this.getClass().getName()).debug(MessageFormat.format("setValueAt {0}, was {1}", value, item.getName()));

      // The target is resolved in the same folder as the item.
      RegularFile target = item.getContainingFolder().resolveFile(value);

      // a change of case only needs to replace the existing entry
      if (!target.getPath().equals(item.getPath()) && target.getPath().toString().equalsIgnoreCase(item.getPath().toString())) {
        // For example, a.mov to A.mov gives paths that differ but match ignoring case, so this
        // branch is taken.
        itemMover.addItems(item, target, MoveOption.REPLACE_EXISTING);
      } else {
        itemMover.addItems(item, target);
      }
      // The listener is told only after the move has succeeded.
      if (listener != null) {
        listener.itemRenamed(item, target);
      }
      return true;
    } catch (Exception e) {
      ErrorDialogs.showError(session, SwingUtilities.getWindowAncestor(parent), e);
      return false;
    }
  }


  /**
   * This also catches failures from getDetails and from the checks renameItem runs before its own
   * try, such as a null file.
   */
  public boolean renameBrowseItem(ViewItem constant, String value) {
    try {
      RegularFile item = constant.getDetails();
      return renameItem(item, value);
    } catch (Exception e) {
      ErrorDialogs.showError(session, SwingUtilities.getWindowAncestor(parent), e);
      return false;
    }
  }
}
