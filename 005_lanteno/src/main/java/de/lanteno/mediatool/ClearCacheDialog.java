package de.lanteno.mediatool;

import com.google.common.collect.Lists;

import de.lanteno.app.context.AppContext;
import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.process.Platform;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.dialog.StandardDialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

/**
 * Modal OK/Cancel dialog whose result is the list of metadata types the user chose to clear.
 */
public class ClearCacheDialog extends StandardDialog {
  private Window window;
  private boolean checkedByDefault;
  private boolean readOnly;
  private AppContext support;
  private ClearCachePanel contentPanel;

  ClearCacheDialog(Window window, String title, boolean checkedByDefault, boolean readOnly, AppContext support) {
    super(window, title, Dialog.ModalityType.APPLICATION_MODAL, DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON);
    this.window = window;
    this.checkedByDefault = checkedByDefault;
    this.readOnly = readOnly;
    this.support = support;
  }

  @Override
  protected void buildContent(Container contentPane) {
    setOkButtonText(Resources.getText("ClearCacheDialog.Buttons.Start"));
    this.contentPanel = ClearCachePanel.builder().checkedByDefault(checkedByDefault).readOnly(readOnly)
        .context(support).build();
    // Button states are refreshed on every selection change in the panel.
    contentPanel.addSelectionListener(this::updateButtonStates);
    contentPane.add(contentPanel);
  }

  /**
   * Works on a new list, so adding the macOS-only type never changes the panel's own selection; an
   * empty selection yields an empty list.
   */
  protected List<MetadataType> getMetadataTypes() {
    List<MetadataType> selectedTypes = Lists.newArrayList(this.contentPanel.getSelectedTypes());

    // add AVFoundation if TechnicalMetadata is selected and we are on macOS
    if (selectedTypes.contains(MetadataType.TECHNICAL_METADATA) && Platform.isMac()) {
      selectedTypes.add(MetadataType.AVFOUNDATION_METADATA);
    }

    return selectedTypes;
  }

  public static ClearCacheDialogBuilder builder() {
    return new ClearCacheDialogBuilder();
  }

  @Override
  protected Object getResult() {
    // The result is read from the panel at the time this is called.
    return getMetadataTypes();
  }

}
