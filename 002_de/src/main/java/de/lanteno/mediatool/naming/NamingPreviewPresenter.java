/*
 * Drives the rename preview. It watches the rename settings and the selected preset, keeps a
 * sample output name, and schedules rebuilds of the preview rows; the errors in those rows decide
 * whether OK is enabled. run must be called after injection and before start or restart, because
 * it resolves the input paths and builds the output name binding and the listeners. Every change
 * goes through requestUpdate, which marks the state dirty and triggers the debounced runner. The
 * runner calls startUpdate, which clears the rows and starts a MappingsUpdateWorker. The updating
 * and dirty flags together feed the busy binding.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mediatool.variables.VariableWithValue;
import de.lanteno.mediatool2.Lifecycle;
import de.lanteno.media.components.SourceItem;
import de.lanteno.observable.ObservableLists;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.builder.WritableDialogEnablement;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamingPreviewPresenter implements ThrowingRunnable, Lifecycle {

  static final Logger LOG = LoggerFactory.getLogger(NamingPreviewPresenter.class.getName());
  static int noLimit = Integer.MAX_VALUE;
  /**
   * Passed as the second argument of the DebouncedRunner in the constructor.
   */
  static int chunkSize = 100;

  @Inject
  private VariableRegistry mappingRepository;

  @Inject Renamer renamer;

  @Inject
  List<SourceItem> inputFiles;

  @Inject
  RenameSettings namingPreset;

  @Inject
  private WritableDialogEnablement theme;

  /**
   * The preset chosen in the UI. Its listener in run copies a changed pattern and its variables
   * into the rename settings.
   */
  private final Property<NamingPreset> selectedPresetProperty;
  private Binding<String> outputNameBinding;
  /**
   * Rows of the preview. They are cleared at the start of each update and scanned by
   * updateErrorState.
   */
  final ObservableList<MappingResult> previewItems;
  final BooleanBinding busyBinding;
  /**
   * Pattern last taken from the selected preset. It starts empty, so a null selection, which maps
   * to "", causes no work, while any non-empty pattern does.
   */
  private String lastPattern;
  /**
   * Canonical input paths in input order, so an index here matches the idx given to validateFile.
   */
  private List<String> inputCanonicalPaths;

  /**
   * True while a rebuild runs. startUpdate sets it and stop clears it.
   */
  AtomicBoolean updating;
  /**
   * True when a change has arrived that no started rebuild has covered yet.
   */
  AtomicBoolean dirty;
  private DebouncedRunner updateScheduler;
  private ListenerGroup bindings;

  public NamingPreviewPresenter() {
    lastPattern = "";
    updating = new AtomicBoolean();
    dirty = new AtomicBoolean();
    updateScheduler = new DebouncedRunner(this::startUpdate, chunkSize);
    bindings = null;
    selectedPresetProperty = new SimpleObjectProperty<>();
    previewItems = ObservableLists.emptyList();
    // The binding has no dependencies, so it is only recomputed after an explicit invalidate, as
    // startUpdate does after setting updating.
    busyBinding = Bindings.createBooleanBinding(() -> updating.get() || dirty.get());
  }

  @Override
  public void run() {
    // OK stays disabled until updateErrorState finds no rows with errors.
    theme.setOkEnabled(false);

    // Each item's content is cast to RegularFile, so any other content type throws
    // ClassCastException. A failed canonical lookup ends run with an UncheckedIOException.
    inputCanonicalPaths = inputFiles
      .stream()
      .map(i -> FileUtils.fromContent((RegularFile)i.getItem()))
      .map(f -> {
        try {
          return f.getCanonicalPath();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      })
      .collect(Collectors.toList());

    // Sample name for the first input at index 0. It depends only on the two replace properties,
    // so pattern and variable changes must invalidate it explicitly. If the pattern is not null,
    // an empty input list makes get(0) throw when the binding is evaluated.
    outputNameBinding = Bindings.createStringBinding(() -> {
      if (namingPreset.getPattern() == null) {
        return "";
      }
      File planRename = renamer.planRename(inputFiles.get(0), 0, namingPreset).second;
      return planRename.getName();
    }, namingPreset.replaceOrigProperty(), namingPreset.replaceWithProperty());

    // Invalidation can fire without a new value, so work is done only when the pattern text really
    // differs from lastPattern.
    selectedPresetProperty.addListener((InvalidationListener) o -> {
      String pattern = selectedPresetProperty.getValue() != null ? selectedPresetProperty.getValue().getFileNamePattern() : "";
      if (!lastPattern.equals(pattern)) {
        lastPattern = pattern;

        // Collects the user-input variables required by every variable the pattern references.
        // Duplicates are dropped and the rest are ordered by max length, longest first: lengths 3,
        // 10, 5 become 10, 5, 3.
        List<VariableWithValue> vars = mappingRepository
          .referencedBy(pattern)
          .stream()
          .flatMap(a -> a.getRequiredVariables().stream())
          .filter(VariableDefinition::isUserInput)
          .distinct()
          .sorted((a, b) -> Integer.valueOf(b.getMaxLength()).compareTo(a.getMaxLength()))
          .map(VariableWithValue::new)
          .collect(Collectors.toList());

        // setAll fires a replace change rather than an update change, so the list listener below
        // ignores it. That is why the sample name and the rebuild are triggered here.
        namingPreset.getObservables().setAll(vars);
        namingPreset.patternProperty().setValue(pattern);
        outputNameBinding.invalidate();
        requestUpdate();
      }
    });

    // Reacts only to update changes, where an element changed in place; additions, removals and
    // replacements are ignored. next is called once, so only the first sub-change is checked.
    ListChangeListener listChangeListener = (ListChangeListener) change -> {
      if (change.next() && change.wasUpdated()) {
        outputNameBinding.invalidate();
        requestUpdate();
      }
    };

    // Each call receives the current group, starting from null, and its result replaces bindings.
    bindings = ListenerGroup.addListChangeListener(bindings, namingPreset.getObservables(), listChangeListener);
    bindings = ListenerGroup.addListChangeListener(bindings, namingPreset.getVariables(), listChangeListener);
    // Replace text and base directory changes only rebuild the preview. The sample name binding
    // already depends on the replace properties directly.
    bindings = ListenerGroup.addChangeListener(bindings, namingPreset.replaceOrigProperty(), (ChangeListener<String>) (value, oldValue, newValue) -> {
      requestUpdate();
    });
    bindings = ListenerGroup.addChangeListener(bindings, namingPreset.replaceWithProperty(), (ChangeListener<String>) (value, oldValue, newValue) -> {
      requestUpdate();
    });
    bindings = ListenerGroup.addChangeListener(bindings, namingPreset.baseDirProperty(), (ChangeListener<String>) (value, oldValue, newValue) -> {
      requestUpdate();
    });
  }

  @Override
  public void start() {
    requestUpdate();
  }

  @Override
  public void stop() {
    // Clears both flags and cancels the scheduled run.
    dirty.set(false);
    updating.set(false);
    updateScheduler.cancel();
  }

  @Override
  public void restart() {
    requestUpdate();
  }

  /**
   * Synchronized with startUpdate on the presenter, so a request cannot interleave with
   * startUpdate's check and set of updating.
   */
  private synchronized void requestUpdate() {
    dirty.set(true);
    updateScheduler.trigger();
  }

  final synchronized void startUpdate() {
    LOG.debug("Updating mappings...");
    // A start that arrives while a rebuild runs launches no second worker. It only leaves dirty
    // set to record the change.
    if (updating.get()) {
      LOG.debug("Already updating marking dirty");
      dirty.set(true);
      return;
    }

    // updating is set and busyBinding invalidated before dirty is cleared, so busy still evaluates
    // true. OK is disabled and the rows cleared, so stale results cannot enable OK while the
    // worker refills them.
    updating.set(true);
    busyBinding.invalidate();
    dirty.set(false);
    theme.setOkEnabled(false);
    previewItems.clear();

    new MappingsUpdateWorker(this).execute();
  }

  /**
   * Enables OK when no row has an ERROR-severity result. Warnings and rows with a null result do
   * not block it, and an empty preview enables OK. Any exception during the scan is logged and
   * leaves OK unchanged.
   */
  final void updateErrorState() {
    try {
      theme.setOkEnabled(
        !previewItems.stream().anyMatch(
          i -> i.getResult() != null
            && i.getResult().getSeverity().equals(IssueSeverity.ERROR)));
    } catch (Exception e) {
      LOG.warn("Error while searching for an error", e);
    }
  }

  /**
   * Checks a planned output file in a fixed order and returns the first issue found, or null:
   * canonical path failure, unwritable location, duplicate within the batch, clash with another
   * input, clash with its own input, then an existing file. names gathers canonical paths across
   * the batch, and passing null skips the duplicate check.
   */
  final ValidationIssue validateFile(File f, int idx, Set<String> names) {
    String path;
    try {
      path = f.getCanonicalPath();
    } catch (IOException e) {
      return new ValidationIssue(IssueKind.IOError, IssueSeverity.ERROR, f);
    }

    if (!FileUtils.canWriteNearest(f)) {
      return new ValidationIssue(IssueKind.OutputFileNotWritable, IssueSeverity.ERROR, f);
    }

    boolean duplicate = false;
    if (names != null) {
      // add returns false for a path an earlier file already added. If two inputs both map to
      // out/a.jpg, the second is reported as not unique.
      duplicate = !names.add(path);
    }

    if (duplicate) {
      return new ValidationIssue(IssueKind.FileNameNotUniqueInThisBatch, IssueSeverity.ERROR, f);
    }

    // idx is the input's own position. With idx 2 and pos 0 the output would overwrite the first
    // input; pos -1 means no input matches.
    int pos = inputCanonicalPaths.indexOf(path);
    boolean isInputFile = pos >= 0 && pos != idx;
    if (isInputFile) {
      return new ValidationIssue(IssueKind.WouldOverwriteInputFile, IssueSeverity.ERROR, f);
    }

    boolean isInputAtIndex = pos == idx;
    if (isInputAtIndex) {
      // In RENAME_ONLY mode, renaming a file to itself is only a warning. Every other mode treats
      // it as overwriting the input.
      switch (namingPreset.getMode()) {
        case RENAME_ONLY: {
          return new ValidationIssue(IssueKind.InputFileEqualsOutputFile, IssueSeverity.WARNING, f);
        }
        default: {
          return new ValidationIssue(IssueKind.WouldOverwriteInputFile, IssueSeverity.ERROR, f);
        }
      }
    }

    if (f.exists()) {
      // An existing unrelated file blocks a pure rename but only warns in the other modes.
      switch (namingPreset.getMode()) {
        case RENAME_ONLY: {
          return new ValidationIssue(IssueKind.WouldOverwriteExistingFile, IssueSeverity.ERROR, f);
        }
        default: {
          return new ValidationIssue(IssueKind.WouldOverwriteExistingFile, IssueSeverity.WARNING, f);
        }
      }
    }

    return null;
  }

  public RenameSettings getNamingPreset() {
    return namingPreset;
  }

  public Property<NamingPreset> getSelectedPreset() {
    return selectedPresetProperty;
  }

  /**
   * Null until run has built the binding.
   */
  public ObservableValue<String> getOutputName() {
    return outputNameBinding;
  }

  public ObservableList<MappingResult> getPreviewItems() {
    return previewItems;
  }

  public ObservableValue<Boolean> isBusy() {
    return busyBinding;
  }
}
