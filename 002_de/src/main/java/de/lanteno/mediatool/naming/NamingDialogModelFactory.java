/*
 * Creates dialog models, each given the same injected preview model factory.
 */
package de.lanteno.mediatool.naming;

import javax.inject.Inject;

public class NamingDialogModelFactory {
  @Inject
  private NamingPreviewModelFactory previewFactory;

  public NamingDialogModel createDialogModel() {
    return new NamingDialogModel(previewFactory);
  }
}
