/*
 * Settles file conflicts by showing a ConflictDialog parented to the owner component's window and
 * returning the FileCopyTask it yields. The last dialog is kept; once its always-use policy is
 * set, every later conflict gets a task with that policy and no new dialog is shown.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.ConflictResolver;
import de.lanteno.media.components.index.FileCopyTask;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.builder.DialogOption;

import java.io.File;

import javax.swing.SwingUtilities;

class ConflictDialogResolver implements ConflictResolver {

  private ConflictDialog dialog;
  final AbstractDropHandler owner;

  ConflictDialogResolver(AbstractDropHandler owner) {
    this.owner = owner;
  }

  @Override
  public FileCopyTask resolve(File file, RegularFile source) {
    if (dialog != null && dialog.getAlwaysUseAction() != null) {
      return new FileCopyTask(file, source, dialog.getAlwaysUseAction());
    }

    dialog = new ConflictDialog(SwingUtilities.getWindowAncestor(owner.getComponent()),
        Resources.getString("Actions.Copy"), DialogOption.CANCEL_BUTTON, DialogOption.OK_BUTTON,
        file, source);

    // The cast relies on getResult returning the FileCopyTask built by buildResult.
    return (FileCopyTask) dialog.showAndGetValue();
  }
}
