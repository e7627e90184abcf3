/*
 * Starts report creation for the current selection of view items. actionPerformed opens a modal
 * CreateReportDialog with OK and Cancel, and that dialog later reads this action's model, format
 * detector, metadata store and logger to run the report. The two static helpers serve report code:
 * one turns a missing value into the localized unknown text, the other orders count entries from
 * most to least frequent.
 */
package de.lanteno.mediatool.preanalysis;

import com.google.common.base.MoreObjects;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateReportAction extends SelectionBoundAction<ViewItem> {
  Logger logger = LoggerFactory.getLogger(CreateReportAction.class.getName());
  /**
   * Package-visible so ReportWorker can reach it through the dialog's action field; it turns each
   * view item's details into the file that gets analysed.
   */
  MediaMetadataCache formatDetector;
  final DescriptiveMetadataStore mediaStore;

  @Inject
  public CreateReportAction(SelectionModel<ViewItem> model, SwingApplication selectionProvider, MediaMetadataCache formatDetector, DescriptiveMetadataStore mediaStore) {
    super(Resources.getText("Browser.Actions.CreateReport"), model, selectionProvider);
    this.formatDetector = formatDetector;
    this.mediaStore = mediaStore;
  }

  @Override
  public void actionPerformed(final ActionEvent ae) {
    Window owner = EventWindows.windowOf(ae);
    // The event's window serves both as the dialog's owner and as ownerWindow, which later parents
    // the progress and report dialogs.
    new CreateReportDialog(this, EventWindows.windowOf(ae), Resources.getText("CreateReportDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON}, owner).showDialog();
  }

  public static String valueOrUnknown(final Object value) {
    // For example, null gives the Unknown resource text, while 25 gives "25".
    return MoreObjects.firstNonNull(value, Resources.getText("Unknown")).toString();
  }

  static Comparator<Map.Entry<?, Integer>> descendingCountOrder() {
    // Compares the second entry's count to the first's, so counts 3 and 7 sort as 7, 3; equal
    // counts compare as 0.
    return (entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue());
  }
}
