/*
 * Shows an application-modal dialog in which the user picks metadata caches to clear, and returns
 * the picked kinds as its result. The checkboxes live in a ClearCachePanel that buildContent
 * creates and hands every flag and the store to. The dialog listens to that panel to switch OK on
 * or off. For its result it copies the panel's selection and may add one extra kind.
 */
package de.lanteno.mediatool;

import com.google.common.collect.Lists;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.process.Platform;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

public class ClearCacheDialog extends ButtonDialog<List<ExtractionKind>> {
  private Window window;
  private boolean checkedByDefault;
  private boolean readOnly;
  private boolean technicalData;
  private boolean folderData;
  private AppStore support;
  private ClearCachePanel contentPanel;

  ClearCacheDialog(Window window, String title, boolean checkedByDefault, boolean readOnly, boolean technicalData,
      boolean folderData, AppStore support) {
    super(window, title, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
    this.window = window;
    this.checkedByDefault = checkedByDefault;
    this.readOnly = readOnly;
    this.technicalData = technicalData;
    this.folderData = folderData;
    this.support = support;
  }

  @Override
  protected void buildContent(Container contentPane) {
    // OK is relabelled as the start button, and the selection listener keeps its enabled state
    // tied to what is ticked in the panel.
    setOkText(Resources.getText("ClearCacheDialog.Buttons.Start"));
    this.contentPanel = ClearCachePanel.builder().checkedByDefault(checkedByDefault).readOnly(readOnly)
        .technicalData(technicalData).folderData(folderData).context(support).build();
    contentPanel.addSelectionListener(this::updateButtonStates);
    contentPane.add(contentPanel);
  }

  protected List<ExtractionKind> getMetadataTypes() {
    // The extra kind goes into this copy, not into the panel's own list: [TECHNICAL_METADATA] on
    // macOS yields [TECHNICAL_METADATA, AVFOUNDATION_METADATA], while elsewhere the list comes
    // back unchanged.
    List<ExtractionKind> selectedTypes = Lists.newArrayList(this.contentPanel.getSelectedTypes());

    // add AVFoundation if TechnicalMetadata is selected and we are on macOS
    if (selectedTypes.contains(ExtractionKind.TECHNICAL_METADATA) && Platform.isMac()) {
      selectedTypes.add(ExtractionKind.AVFOUNDATION_METADATA);
    }

    return selectedTypes;
  }

  public static ClearCacheDialogBuilder builder() {
    return new ClearCacheDialogBuilder();
  }

  /**
   * OK is enabled while at least one cache is chosen.
   */
  private void updateButtonStates() {
    setOkEnabled(!contentPanel.getSelectedTypes().isEmpty());
  }

  @Override
  protected List<ExtractionKind> resultValue() {
    return getMetadataTypes();
  }

}
