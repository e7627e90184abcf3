/*
 * Swing action that opens one dialog for editing all currently selected files together. Each time
 * it fires, it finds the window the event came from and reads the current selection. It passes
 * both, with the error context, media manager and metadata store, to a new EditMultipleDialog and
 * shows it.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.EditMultipleDialog;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditMultipleAction extends AbstractAction implements EditMultipleActionApi {

  @Injected
  private MetadataStore tagStore;
  @DeprecatedMarker
  private Selectable<RegularFile> selectionSource;
  @DeprecatedMarker
  private SwingApplication errorContext;
  @Injected
  private MediaManager writer;

  public EditMultipleAction () {
    super (Resources.getString ("Browser.Actions.EditMultiple"));
  }

  @Override
  public void actionPerformed (ActionEvent e) {
    Window owner = SwingEvents.findWindow (e);
    // The selection is read each time the action fires, so the dialog always gets what is selected
    // at that moment.
    Selection selection = selectionSource.selection ();

    try {
      new EditMultipleDialog
      (
          owner,
          errorContext,
          selection,
          writer,
          tagStore)
      .showAndGetValue ();

    } catch (Exception ex) {
      // Any exception from building or showing the dialog is shown to the user over the
      // originating window instead of leaving the event handler.
      ErrorDialogs.showError(errorContext, owner, "Error analyzing items", ex);
    }
  }
}
