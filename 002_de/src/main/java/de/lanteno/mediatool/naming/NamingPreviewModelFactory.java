/*
 * Builds a new preview model on each call from three collaborators that injection puts into its
 * package-visible fields.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class NamingPreviewModelFactory {
  @Inject
  PresetPickerModelFactory presetSource;
  @Inject
  VariableRegistry mappingRepository;
  @Inject
  Renamer renamer;

  public NamingPreviewModel createPreviewModel() {
    return new NamingPreviewModel(presetSource, mappingRepository, renamer);
  }
}
