/*
 * Applies the edit dialog's tags to each selected file off the Swing event thread, and reports any
 * failure in an error dialog when it finishes. Files that cannot be adapted to SampleInfo are
 * skipped.
 */
package de.lanteno.mediatool.tagedit;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.RegularFile;
import de.lanteno.media.metadata.SampleInfo;
import de.lanteno.mediatool.ErrorDialogs;

import javax.swing.SwingWorker;

class TagEditWorker extends SwingWorker<Void, Object>
{
  final SampleInfoDialog dialog;

  TagEditWorker(SampleInfoDialog dialog)
  {
    this.dialog = dialog;
  }

  protected Void applyEdits()
  {
    for (RegularFile item : this.dialog.items) {
      SampleInfo sampleInfo = item.adaptTo(SampleInfo.class);
      if (sampleInfo == null) {
        continue;
      }
      // ADD merges the tags into the existing configuration. REPLACE first clears it and sets the
      // description from the value area, with empty text stored as null. In both modes the tags
      // are then put, so a tag overwrites an existing key.
      switch (dialog.editMode) {
        case ADD:
          break;
        case REPLACE:
          sampleInfo.getConfig().clear();
          sampleInfo.setDescription(Strings.emptyToNull(this.dialog.valueArea.getText()));
          break;
        default:
          Preconditions.checkState(false, "unsupported edit mode " + this.dialog.editMode);
      }
      sampleInfo.getConfig().putAll(this.dialog.tags);
      sampleInfo.start();
    }
    return null;
  }

  protected void done()
  {
    // Calling get rethrows any exception from doInBackground, wrapped by SwingWorker. Because done
    // runs on the event thread, the error dialog is shown there.
    try {
      get();
    } catch (Exception e) {
      ErrorDialogs.showError(this.dialog.errorReporter, this.dialog.getOwner(), e);
    }
  }

  protected Void doInBackground()
    throws Exception
  {
    return applyEdits();
  }
}
