/*
 * Fluent holder for what the naming preview needs. A preset picker factory, a variable registry
 * and a renamer are fixed at construction; input items, rename settings and enablement are set
 * afterwards. It passes the NamingPreviewPresenter and FileNamingForm classes to its
 * InjectingProvider superclass and exposes each value through a getter.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mediatool2.ComponentField;
import de.lanteno.mediatool2.InjectingProvider;
import de.lanteno.media.components.SourceItem;
import de.lanteno.swing.builder.WritableDialogEnablement;

import java.util.List;

public class NamingPreviewModel extends InjectingProvider<NamingPreviewPresenter, FileNamingForm> {

  @ComponentField
  private final PresetPickerModelFactory presetSource;

  @ComponentField
  private final VariableRegistry mappingRepository;

  @ComponentField
  private final Renamer renamer;

  @ComponentField
  private List<SourceItem> inputFiles;

  @ComponentField
  private RenameSettings namingPreset;

  @ComponentField
  private WritableDialogEnablement theme;

  /**
   * The three collaborators are final and come from NamingPreviewModelFactory. The remaining
   * fields are null until their setters are called.
   */
  NamingPreviewModel(PresetPickerModelFactory presetSource, VariableRegistry mappingRepository,
      Renamer renamer) {
    super(NamingPreviewPresenter.class, FileNamingForm.class);
    this.presetSource = presetSource;
    this.mappingRepository = mappingRepository;
    this.renamer = renamer;
  }

  /**
   * Returns the items set by setInputFiles, or null before that call.
   */
  public List<SourceItem> createContext() {
    return this.inputFiles;
  }

  /**
   * Setters return this, so a caller can chain them directly after createPreviewModel.
   */
  public NamingPreviewModel setInputFiles(List<SourceItem> inputFiles) {
    this.inputFiles = inputFiles;
    return this;
  }

  public RenameSettings getNamingPreset() {
    return namingPreset;
  }

  public NamingPreviewModel setNamingPreset(RenameSettings namingPreset) {
    this.namingPreset = namingPreset;
    return this;
  }

  public WritableDialogEnablement getTheme() {
    return theme;
  }

  public NamingPreviewModel setTheme(WritableDialogEnablement theme) {
    this.theme = theme;
    return this;
  }

  public Renamer getRenamer() {
    return renamer;
  }

  public PresetPickerModelFactory getPresetSource() {
    return presetSource;
  }

  public VariableRegistry getMappingRepository() {
    return mappingRepository;
  }
}
