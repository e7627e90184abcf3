/*
 * Fluent holder for what a batch rename dialog needs: input items, rename settings, a dialog
 * enablement, a parent window and a preview model factory. It passes the DialogData and
 * BatchRenameDialog classes to its InjectingProvider superclass. Each setter returns this, so
 * calls can be chained after creation.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool2.ComponentField;
import de.lanteno.mediatool2.InjectingProvider;
import de.lanteno.media.components.SourceItem;
import de.lanteno.swing.builder.WritableDialogEnablement;

import java.awt.Window;
import java.util.List;

public class NamingDialogModel extends InjectingProvider<DialogData, BatchRenameDialog> {

  @ComponentField
  private final NamingPreviewModelFactory services;

  @ComponentField
  private List<SourceItem> inputFiles;

  @ComponentField
  private RenameSettings namingPreset;

  @ComponentField
  private WritableDialogEnablement theme;

  @ComponentField
  private Window window;

  /**
   * Only the factory is fixed here. The other fields stay null until their setters run.
   */
  NamingDialogModel(NamingPreviewModelFactory services) {
    super(DialogData.class, BatchRenameDialog.class);
    this.services = services;
  }

  /**
   * Returns the enablement given to setTheme, or null if that setter has not been called yet.
   */
  public WritableDialogEnablement createContext() {
    return theme;
  }

  public NamingDialogModel setTheme(WritableDialogEnablement theme) {
    this.theme = theme;
    return this;
  }

  public RenameSettings getNamingPreset() {
    return namingPreset;
  }

  public NamingDialogModel setNamingPreset(RenameSettings namingPreset) {
    this.namingPreset = namingPreset;
    return this;
  }

  public List<SourceItem> getInputFiles() {
    return inputFiles;
  }

  public NamingDialogModel setInputFiles(List<SourceItem> inputFiles) {
    this.inputFiles = inputFiles;
    return this;
  }

  public Window getWindow() {
    return window;
  }

  public NamingDialogModel setWindow(Window window) {
    this.window = window;
    return this;
  }
}
