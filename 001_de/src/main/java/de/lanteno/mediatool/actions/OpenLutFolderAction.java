/*
 * Action with a magnifier icon that, when performed, looks up the folder of the camera LUT
 * category and passes it to the editing-app provider's exportTo. Any exception is shown in an
 * error dialog over the window that sent the event.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.inject.Inject;

public class OpenLutFolderAction extends BaseAction {

  private final SwingApplication context;
  private final EditingAppProvider service;
  private final LutManager lutCatalog;

  @Inject
  public OpenLutFolderAction(SwingApplication context, EditingAppProvider service, LutManager lutCatalog) {
    // The icon is the magnifier-circle glyph's hover-start variant at regular size in light gray.
    super(Resources.getText("Actions.OpenLutFolder"), //$NON-NLS-1$
        SwingResources.getIcon(IconName.MAGNIFIER_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
    this.context = context;
    this.service = service;
    this.lutCatalog= lutCatalog;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    try {
      // The folder lookup and the export both run inside the try, so a failure in either reaches
      // the same error dialog.
      this.service.exportTo(lutCatalog.getCategoryFolder(LutCategory.CAMERA_LUTS));
    } catch (Exception e) {
      // Errors are reported here rather than rethrown, so exceptions from the lookup or export do
      // not leave actionPerformed.
      ErrorDialogs.showError(this.context, EventWindows.windowOf(evt), e);
    }
  }

}
