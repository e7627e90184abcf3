/*
 * Opens the first selected file with a handler chosen by its media type. Images go to
 * OpenFileAction and videos to PlayVideoAction; other types are ignored. Any IOException thrown in
 * this path is shown in an error dialog over the window that sent the event.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.content.RegularFile;
import de.lanteno.content.MediaType;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.mediatool.actions.PlayVideoAction;
import de.lanteno.mediatool.browser.actions.OpenFileAction;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class OpenDefaultAction extends AbstractSelectionAction<RegularFile> implements OpenDefaultCommand {

  public OpenDefaultAction() {
    super(Resources.getString("openDefault"));
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      RegularFile item = selection.selection().first();
      Object action = null;
      MediaType mediaType = item.getContentType().getMediaType();
      if (mediaType == MediaType.IMAGE) {
        // Images pass the whole selection to the opening action, while videos pass only the first
        // file.
        actionFactory.getActionInstance(OpenFileAction.class, selection).actionPerformed(event);
      } else if (mediaType == MediaType.VIDEO) {
        actionFactory.getActionInstance(PlayVideoAction.class, item).actionPerformed(event);
      }
    } catch (IOException e) {
      ErrorDialogs.showError(actionFactory, SwingEvents.findWindow(event), e);
    }
  }
}
