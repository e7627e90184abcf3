package de.lanteno.mediatool;

import de.lanteno.app.context.AppContext;

import java.awt.Window;

/**
 * Fluent builder. Unset flags stay false, and an unset window or source is passed on as null.
 */
public class ClearCacheDialogBuilder {

  private Window window;
  private String title;
  private boolean checkedByDefault;
  private boolean readOnly;
  private AppContext source;

  public ClearCacheDialogBuilder setWindow(Window window) {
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

  public ClearCacheDialogBuilder setSource(AppContext source) {
    this.source = source;
    return this;
  }

  public ClearCacheDialog build() {
    // Only a null title falls back to the localized default; an empty title is kept as given.
    if (title == null) {
      title = Resources.getText("ClearCacheDialog.Title");
    }
    return new ClearCacheDialog(window, title, checkedByDefault, readOnly, source);
  }
}
