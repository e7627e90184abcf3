package de.lanteno.mediatool.actions;

import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.archiware.ArchiveRequest;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.archive.ArchiveDialogFactory;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Sends the files selected in the browser to the Archiware P5 server, with the archive plan chosen
 * in the archive dialog.
 */
public class BrowserSendToArchiwareAction extends SelectionBoundAction<RegularFile> {

  private final Archiver archiver;
  private final ArchiveDialogFactory dialogFactory;

  @Inject
  public BrowserSendToArchiwareAction(SelectionModel<RegularFile> selection, SwingApplication injector,
                                      Archiver archiver, ArchiveDialogFactory dialogFactory) {
    super(Resources.formatText("Actions.Ellipsify", Resources.getText("Browser.Actions.SendTo.ArchiwareP5")), selection, injector);
    this.archiver = archiver;
    this.dialogFactory = dialogFactory;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Window window = EventWindows.windowOf(e);
    // Copied before the dialog opens, so the files archived are those selected when the action started.
    List<RegularFile> items = Lists.newArrayList(model.selection());
    ArchiveRequest request = dialogFactory.newDialogBuilder().setWindow(window).setItems(items).get().showForResult();
    // Null means the dialog was cancelled; nothing is archived.
    if (request != null) {
      archiver.archive(new ArrayList<FsNode>(items), request);
    }
  }
}
