/*
 * Collects the options for a ClearCacheDialog through chained setters, each of which returns the
 * builder itself, and build passes them all to the dialog's constructor. Flags left unset stay
 * false, and the owner window and store stay null. Only the title gets a default.
 */
package de.lanteno.mediatool;

import de.lanteno.core.feature.AppStore;

import java.awt.Window;

public class ClearCacheDialogBuilder {

  private Window window;
  private String title;
  private boolean checkedByDefault;
  private boolean readOnly;
  private boolean technicalData;
  private boolean folderData;
  private AppStore source;

  public ClearCacheDialogBuilder owner(Window window) {
    this.window = window;
    return this;
  }

  public ClearCacheDialogBuilder setTitle(String title) {
    this.title = title;
    return this;
  }

  public ClearCacheDialogBuilder setCheckedByDefault(boolean checkedByDefault) {
    this.checkedByDefault = checkedByDefault;
    return this;
  }

  public ClearCacheDialogBuilder setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  /**
   * Offers the technical metadata among the caches to clear.
   */
  public ClearCacheDialogBuilder withTechnicalData(boolean technicalData) {
    this.technicalData = technicalData;
    return this;
  }

  /**
   * Offers the folders' media container information among the caches to clear.
   */
  public ClearCacheDialogBuilder withFolderData(boolean folderData) {
    this.folderData = folderData;
    return this;
  }

  public ClearCacheDialogBuilder dataStore(AppStore source) {
    this.source = source;
    return this;
  }

  public ClearCacheDialog build() {
    // Only a null title is replaced by the resource text, so an empty title is kept. The default
    // is also written back to the field, so a reused builder keeps it.
    if (title == null) {
      title = Resources.getText("ClearCacheDialog.Title");
    }
    return new ClearCacheDialog(window, title, checkedByDefault, readOnly, technicalData, folderData, source);
  }
}
