/*
 * Drives the rename dialog: it tracks the selected preset, turns its pattern into the settings'
 * pattern and user-input variables, keeps an example output name for the first input, and rebuilds
 * the preview mappings whenever a setting changes. Every change calls requestUpdate, which marks
 * an update as requested and triggers a debounced runner; startUpdate then either leaves the
 * running update marked dirty or clears the mappings and launches a MappingUpdateWorker. The two
 * atomic flags are shared with that worker, which checks each output through validateOutput. run()
 * must precede start(), and stop() cancels pending work and, only on an OK dialog result, saves
 * user input values and naming options to preferences.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Pair;
import de.lanteno.base.ThrowingTask;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.datastore.DataStore;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableBinding;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.ui.ComponentLifecycle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.lanteno.listeners.ListenerGroup.addChangeListener;
import static de.lanteno.listeners.ListenerGroup.addListChangeListener;
import static de.lanteno.d.ObservableLists.observableList;
import static de.lanteno.mediatool.rename.IssueType.FileNameNotUniqueInThisBatch;
import static de.lanteno.mediatool.rename.IssueType.IOError;
import static de.lanteno.mediatool.rename.IssueType.InputFileEqualsOutputFile;
import static de.lanteno.mediatool.rename.IssueType.OutputFileNotWritable;
import static de.lanteno.mediatool.rename.IssueType.OutputFolderDoesNotExist;
import static de.lanteno.mediatool.rename.IssueType.WouldOverwriteExistingFile;
import static de.lanteno.mediatool.rename.IssueType.WouldOverwriteInputFile;
import static de.lanteno.mediatool.rename.RecentMode.MOST_RECENT;
import static de.lanteno.mediatool.rename.RecentMode.NONE;
import static de.lanteno.mediatool.rename.Severity.ERROR;
import static de.lanteno.mediatool.rename.Severity.WARNING;
import static java.util.stream.Collectors.toMap;

public class RenameController implements ThrowingTask,
                                         ComponentLifecycle
{
    /**
     * Shared with MappingUpdateWorker, which logs through it.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(RenameController.class.getName());

    public final static String USER_INPUT_VALUES_KEY = "fileNamingUserInputValues";
    final static String CASE_TYPE_KEY = "fileNamingCaseType";
    final static String REPLACE_SPACES_KEY = "fileNamingReplaceSpaces";
    final static String REPLACE_SPACES_WITH_KEY = "fileNamingReplaceSpacesWith";
    public final static String GLOBAL_INDEX_KEY = "fileNamingGlobalIndex";
    public final static String KEEP_FOLDER_STRUCTURE_KEY = "fileNamingKeepFolderStructure";
    public final static int DEFAULT_START_INDEX = 1;

    /**
     * Non-final statics: MAX_ITEMS caps mappings per worker run, and DEBOUNCE_MS is read when each
     * controller's debounced runner is created, so a change affects only controllers built
     * afterwards.
     */
    static int MAX_ITEMS = Integer.MAX_VALUE;
    static int DEBOUNCE_MS = 100;

    private final VariableRegistry patternRegistry;
    final Renamer evaluator;
    final List<SourceItem> inputFiles;
    final RenameSettings settings;
    private final DialogOptions busyIndicator;
    private final Supplier<DialogResult> dialogResultSupplier;

    private final Property<Preset> selectedPreset;
    private Binding<String> filenameBinding;

    /**
     * Filled by the worker on the event thread through process(), and cleared by startUpdate
     * before each run.
     */
    final ObservableList<PreviewMapping> mappings = observableList();
    /**
     * True while an update runs or is pending; it lists no observables, so each flag change is
     * followed by invalidate() to make listeners re-evaluate.
     */
    final BooleanBinding busyBinding;
    /**
     * Holds the last applied pattern, not a preset id; starting at "" means a null preset or one
     * with an empty pattern causes no change on first selection.
     */
    private String lastPresetName = "";
    private Binding<Boolean> validPatternBinding;
    /**
     * Same order as inputFiles, so an index found here matches the worker's item index.
     */
    private List<String> canonicalInputPaths;

    /**
     * Values of user-input variables remembered across pattern switches within this dialog;
     * savedUserInputValues holds the string forms persisted for hidden variables and may be null.
     */
    private Map<String,Object> userInputValues = new HashMap<>();
    private Map<String,String> savedUserInputValues;


    /**
     * Shared with MappingUpdateWorker; both are read and written across threads, hence atomic.
     */
    AtomicBoolean updateRunning = new AtomicBoolean();
    AtomicBoolean updateRequested = new AtomicBoolean();
    private DebouncedRunner updateScheduler = new DebouncedRunner(this::startUpdate, DEBOUNCE_MS);
    private ListenerGroup listenerSubscription = null;
    private DataStore preferences;



    @Inject
    public RenameController(VariableRegistry registry, Renamer evaluator,
                            CustomConfigLoader configLoader,
                            List<SourceItem> inputFiles, RenameSettings settings,
                            DialogOptions busyIndicator, Supplier<DialogResult> dialogResultSupplier) {
        this.patternRegistry = registry;
        this.evaluator = evaluator;
        this.inputFiles = inputFiles;
        this.settings = settings;
        this.busyIndicator = busyIndicator;
        this.dialogResultSupplier = dialogResultSupplier;
        this.selectedPreset = new SimpleObjectProperty<>();
        // Created with an empty dependency array, so it recomputes only after an explicit
        // invalidate().
        this.busyBinding = Bindings.createBooleanBinding(() ->
            updateRunning.get()
            ||
            updateRequested.get(),
            new Observable[]{}
        );
        this.preferences = configLoader.getSettings();
    }


    @Override
    public void run()
    {
        // Reset before any mappings exist; updateErrorStatus later passes true only when no
        // mapping carries an ERROR issue.
        busyIndicator.setBusy(false);

        // Resolved once per run(); an IOException is wrapped in UncheckedIOException and aborts
        // run().
        canonicalInputPaths = inputFiles.stream()
                .map(sourceItem -> FileUtils.fromResource(sourceItem.getItem()))
                .map(file -> {
                    try
                    {
                        return file.getCanonicalPath();
                    }
                    catch (IOException e)
                    {
                        throw new UncheckedIOException(e);
                    }
                })
                .collect(Collectors.toList());


        // Example output name for the first input at index 0; a null pattern gives "". It depends
        // only on the listed option properties, so pattern and variable changes invalidate it
        // explicitly.
        filenameBinding = Bindings.createStringBinding(() ->
        {
            if (settings.getPattern() != null)
            {
                Pair<RegularFile, RegularFile> preview;
                try
                {

                    preview = evaluator.planRename(inputFiles.get(0), 0, settings);

                }
                catch (ProcessingException e)
                {
                    String unresolvedVariableName = e.getTypedCause().getCauses().keySet().iterator().next();
                    LOGGER.warn("Exception extracting value for '{}' while computing " +
                            "filename for filename pattern '{}' and {}",
                            unresolvedVariableName, settings.getPattern(), inputFiles.get(0));
                    preview = e.getFunction();
                }
                return preview.second.getName();
            }
            return "";
        }, settings.replaceOriginalProperty(),
                settings.replaceWithProperty(),
                settings.caseModeProperty(),
                settings.replaceWhitespaceProperty(),
                settings.whitespaceReplacementProperty());

        // May be null when nothing has been stored; each use below checks for that.
        savedUserInputValues = preferences.getStringMap(USER_INPUT_VALUES_KEY);

        // An invalidation listener that compares pattern strings, so switching to another preset
        // with the same pattern does nothing.
        selectedPreset.addListener(observable -> {
            final String pattern = selectedPreset.getValue() != null ? selectedPreset.getValue().getFilePattern() : "";
            if (!lastPresetName.equals(pattern))
            {
                lastPresetName = pattern;
                // remember non-default user input values of the previous pattern
                userInputValues.putAll(
                        settings.getExtraVariables().stream()
                                .filter(variable -> !variable.isDefault())
                                .collect(toMap(variable -> variable.getDefinition().getName(), VariableBinding::getProperty))
                                .entrySet()
                                .stream()
                                .collect(toMap(it -> it.getKey(), it -> it.getValue().getValue())));

                // create new user input values for selected pattern
                List<VariableBinding> extraVariables = patternRegistry.findReferenced(pattern).stream()
                        .flatMap(v -> v.getKeys().stream())
                        .filter(VariableDefinition::isUserInput)
                        .distinct()
                        .sorted((o1, o2) -> Integer.valueOf(o2.getMaxLength()).compareTo(o1.getMaxLength()))
                        .map(variableExtractor -> new VariableBinding(variableExtractor))
                        .collect(Collectors.toList());



                // The list holds each distinct user-input definition the pattern references,
                // longest maximum length first (20 before 5). Restore order per variable: a value
                // remembered in this dialog wins; otherwise a hidden variable takes its persisted
                // string converted to its value class; anything else keeps its default.
                extraVariables.forEach(
                        variable -> {
                            VariableDefinition variableExtractor = variable.getDefinition();
                            String key = variableExtractor.getName();
                            Class<?> clazz = variableExtractor.getValueClass();
                            if (userInputValues.containsKey(key))
                            {
                                variable.setValue(userInputValues.get(key));
                                return;
                            }
                            // Hidden elements restore state from settings
                            if (variableExtractor.isHidden() && savedUserInputValues != null)
                            {
                                String s = savedUserInputValues.get(key);
                                if (s != null)
                                {
                                    variable.setValue(convertValue(s, clazz));
                                }
                            }
                        });

                settings.getExtraVariables().setAll(extraVariables);
                settings.patternProperty().setValue(pattern);

                // filenameBinding does not list the pattern or extra variables as dependencies, so
                // it is invalidated here by hand.
                filenameBinding.invalidate();
                requestUpdate();
            }
        });



        // Only the first sub-change is examined, and it reacts only when that sub-change is an
        // update of an element; additions, removals or permutations alone schedule nothing.
        final ListChangeListener<? super VariableBinding> listener = change -> {
            if (change.next() && change.wasUpdated())
            {
                filenameBinding.invalidate();
                requestUpdate();
            }
        };

        // Each call receives the previous group and returns it with the new listener added,
        // chaining all subscriptions into one group.
        listenerSubscription = addListChangeListener(listenerSubscription, settings.getExtraVariables(), listener);
        listenerSubscription = addListChangeListener(listenerSubscription, settings.getVariables(), listener);
        listenerSubscription = addChangeListener(listenerSubscription, settings.replaceOriginalProperty(), (observable, oldValue, newValue) -> requestUpdate());
        listenerSubscription = addChangeListener(listenerSubscription, settings.replaceWithProperty(), (observable, oldValue, newValue) -> requestUpdate());
        listenerSubscription = addChangeListener(listenerSubscription, settings.baseDirProperty(), (observable, oldValue, newValue) -> requestUpdate());
        listenerSubscription = addChangeListener(listenerSubscription, settings.keepDirectoryStructureProperty(), (observable, oldValue, newValue) -> requestUpdate());

        // True only for a non-empty absolute base directory: "" and the relative "out" are both
        // false.
        validPatternBinding = Bindings.createBooleanBinding(
                () -> !settings.getBaseDir().isEmpty()
                    &&
                    FsPath.of(settings.getBaseDir()).isAbsolute(),
                settings.baseDirProperty());

        // Default values for each option are put under its key as transient entries before the
        // reads below; stop() writes the chosen values with the plain put methods.
        preferences.putTransientString(CASE_TYPE_KEY, CaseMode.KEEP.name());
        preferences.putTransientBoolean(REPLACE_SPACES_KEY, false);
        preferences.putTransientString(REPLACE_SPACES_WITH_KEY, "_");
        preferences.putTransientInt(GLOBAL_INDEX_KEY, DEFAULT_START_INDEX);
        preferences.putTransientBoolean(KEEP_FOLDER_STRUCTURE_KEY, false);

        // CaseMode.valueOf throws IllegalArgumentException if the stored name is not a CaseMode
        // constant.
        settings.caseModeProperty().setValue(CaseMode.valueOf(preferences.getString(CASE_TYPE_KEY)));
        settings.replaceWhitespaceProperty().setValue(preferences.getBoolean(REPLACE_SPACES_KEY));
        settings.whitespaceReplacementProperty().setValue(preferences.getString(REPLACE_SPACES_WITH_KEY));
        settings.keepDirectoryStructureProperty().setValue(preferences.getBoolean(KEEP_FOLDER_STRUCTURE_KEY));
    }


    @Override
    public void start()
    {
        requestUpdate();
    }


    @Override
    public void stop()
    {
        // Clearing both flags makes a running worker stop at its next item check and makes its
        // done() skip both restart and status update.
        updateRequested.set(false);
        updateRunning.set(false);
        busyBinding.invalidate();
        updateScheduler.cancel();

        // Only an OK result persists the user input values and naming options; any other result
        // keeps the stored ones.
        if (dialogResultSupplier.get() == DialogResult.OK)
        {
            saveUserInputValues();

            preferences.putString(CASE_TYPE_KEY, settings.getCaseMode().name());
            preferences.putBoolean(REPLACE_SPACES_KEY, settings.isReplaceWhitespace());
            preferences.putString(REPLACE_SPACES_WITH_KEY, settings.getWhitespaceReplacement());
            preferences.putBoolean(KEEP_FOLDER_STRUCTURE_KEY, settings.isKeepDirectoryStructure());
        }
    }


    @Override
    public void refresh()
    {
        requestUpdate();
    }


    /**
     * Synchronized with startUpdate on this controller; it only marks the request, and the actual
     * start comes through the debounced runner.
     */
    private synchronized void requestUpdate()
    {
        updateRequested.set(true);
        busyBinding.invalidate();
        updateScheduler.trigger();
    }


    /**
     * If a worker is running, only the dirty mark is set: the worker sees it, stops early, and its
     * done() starts a fresh update. Otherwise both flags are reset before the mappings are cleared
     * and a new worker is executed.
     */
    synchronized final void startUpdate()
    {
        LOGGER.debug("Updating mappings...");


        if (updateRunning.get())
        {
            LOGGER.debug("Already updating marking dirty");
            updateRequested.set(true);
            busyBinding.invalidate();
        }
        else
        {
            updateRunning.set(true);
            updateRequested.set(false);
            busyBinding.invalidate();
            busyIndicator.setBusy(false);

            mappings.clear();
            final MappingUpdateWorker mappingsCreator = new MappingUpdateWorker(this);
            mappingsCreator.execute();
        }
    }

    /**
     * Passes true when no mapping has an ERROR issue; mappings with null issues or warnings count
     * as fine, and an empty list also yields true, since noneMatch on an empty stream is true.
     */
    final void updateErrorStatus()
    {
        try
        {

            busyIndicator.setBusy(mappings.stream()
                    .noneMatch(mapping -> mapping.getIssue() != null
                                         &&
                                         mapping.getIssue().getSeverity().equals(Severity.ERROR)));
        }
        catch (Exception e)
        {
            LOGGER.warn("Error while searching for an error", e);
        }
    }

    /**
     * The checks run in order and the first match wins: IOError; not writable; duplicate in this
     * batch; equal to another input; equal to its own input (warning in RENAME_ONLY, error
     * otherwise); existing file (error in RENAME_ONLY, warning otherwise); missing parent folder
     * (warning); otherwise null. For example, if two inputs both map to /out/a.jpg, the first adds
     * the path and the second gets FileNameNotUniqueInThisBatch.
     */
    final ValidationIssue validateOutput(File output, int index, Set<String> previousOutputs)
    {
        String outputCanonicalPath;
        try
        {
            outputCanonicalPath = output.getCanonicalPath();
        }
        catch (IOException e)
        {
            return new ValidationIssue(IOError, ERROR, output);
        }

        {
            if (!FileUtils.isWritable(output))
            {
                return new ValidationIssue(OutputFileNotWritable, ERROR, output);
            }


            // A null set skips the duplicate check; add() records the path even if a later check
            // fails for this item.
            final boolean previousAlreadyHasCandidate = previousOutputs != null && !previousOutputs.add(outputCanonicalPath);

            if (previousAlreadyHasCandidate)
            {
                return new ValidationIssue(FileNameNotUniqueInThisBatch, ERROR, output);
            }

            // Compares canonical paths, so different spellings of the same file, such as one
            // containing "..", still match.
            int inputFileIndex = canonicalInputPaths.indexOf(outputCanonicalPath);
            if (inputFileIndex >= 0 && inputFileIndex != index)
            {
                return new ValidationIssue(WouldOverwriteInputFile, ERROR, output);
            }
            else if (inputFileIndex == index)
            {

                switch (settings.getMode())
                {
                    case RENAME_ONLY:
                        return new ValidationIssue(InputFileEqualsOutputFile, WARNING, output);
                    default:
                        return new ValidationIssue(WouldOverwriteInputFile, ERROR, output);
                }
            }
            else if (output.exists())
            {
                switch (settings.getMode())
                {
                    case RENAME_ONLY:
                        return new ValidationIssue(WouldOverwriteExistingFile, ERROR, output);
                    default:
                        return new ValidationIssue(WouldOverwriteExistingFile, WARNING, output);
                }
            }
            else if (!output.getParentFile().exists())
            {
                return new ValidationIssue(OutputFolderDoesNotExist, WARNING, output);
            }
        }
        return null;
    }


    public RenameSettings getSettings()
    {
        return settings;
    }


    public Property<Preset> getSelectedPreset() {
        return selectedPreset;
    }


    public ObservableValue<String> getFilenameBinding()
    {
        return filenameBinding;
    }


    public ObservableList<PreviewMapping> getMappings() {
        return mappings;
    }


    public ObservableValue<Boolean> getBusyBinding()
    {
        return busyBinding;
    }


    public Binding<Boolean> getValidPatternBinding()
    {
        return validPatternBinding;
    }

    Supplier<DialogResult> getDialogResultSupplier()
    {
        return dialogResultSupplier;
    }

    List<SourceItem> getInputFiles()
    {
        return inputFiles;
    }

    /**
     * Batch renames use NONE; every other source type uses MOST_RECENT.
     */
    RecentMode getCollisionPolicy() {
        if (VariableContext.BATCH_RENAME.equals(settings.getSourceType()))
        {
            return NONE;
        }
        else
        {
            return MOST_RECENT;
        }
    }

    /**
     * Only hidden, non-default extra variables are saved, as the toString of their value, and a
     * hidden variable back at its default drops its earlier saved entry. For example, saved
     * {a:"1", b:"x"} with a now default and b set to "y" stores {b:"y"}.
     */
    private void saveUserInputValues()
    {
        Map<String,String> userValues = settings.getExtraVariables().stream()
                .filter(variable -> variable.getDefinition().isHidden())
                .filter(variable ->
                {
                    final String variableName = variable.getDefinition().getName();
                    final boolean isDefaultValue = variable.isDefault();
                    if (isDefaultValue
                        && savedUserInputValues != null
                        && savedUserInputValues.containsKey(variableName))
                    {
                        savedUserInputValues.remove(variableName);
                    }
                    return !isDefaultValue;
                })
                .collect(
                        toMap(variable -> variable.getDefinition().getName(),
                              variable -> variable.getProperty().getValue().toString())
                );

        Map<String, String> values = new HashMap<>();
        if (savedUserInputValues != null)
        {
            values.putAll(savedUserInputValues);
        }
        values.putAll(userValues);

        preferences.putStringMap(USER_INPUT_VALUES_KEY, values);
    }

    /**
     * Supports String, Integer and Boolean: Integer.parseInt throws NumberFormatException for
     * non-numbers, Boolean.parseBoolean gives false for anything but "true" in any case, and any
     * other class throws IllegalArgumentException.
     */
    private <T> T convertValue(String value, Class<T> type)
    {
        if (type == String.class)
        {
            return (T)value;
        }
        else if (type == Integer.class)
        {
            return (T) new Integer(Integer.parseInt(value));
        }
        else if (type == Boolean.class)
        {
            return (T) new Boolean(Boolean.parseBoolean(value));
        }
        else
        {
            throw new IllegalArgumentException("Unknown value class " + type);
        }
    }

    /**
     * Read from preferences, where run() puts a transient default of DEFAULT_START_INDEX (1).
     */
    public int getGlobalIndex()
    {
        return preferences.getInt(GLOBAL_INDEX_KEY);
    }

    public void resetGlobalIndex()
    {
        preferences.putInt(GLOBAL_INDEX_KEY, DEFAULT_START_INDEX);
    }
}
