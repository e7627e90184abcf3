/*
 * Carries the input items, rename settings and dialog enablement that injection puts into its
 * fields, and exposes them through getters. Its run method does nothing, so running it has no
 * effect.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.media.components.SourceItem;
import de.lanteno.swing.builder.WritableDialogEnablement;

import java.util.List;

import javax.inject.Inject;

public class DialogData implements ThrowingRunnable {
  @Inject
  private List<SourceItem> inputFiles;
  @Inject
  private RenameSettings namingPreset;
  @Inject
  private WritableDialogEnablement theme;

  @Override
  public void run() {
    // noop
  }

  public List<SourceItem> getInputFiles() {
    return inputFiles;
  }

  public RenameSettings getNamingPreset() {
    return namingPreset;
  }

  public WritableDialogEnablement getTheme() {
    return theme;
  }
}
