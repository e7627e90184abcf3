/*
 * Drives a file naming form: for each media entry it computes an output file and a validation
 * finding from editable settings, and exposes the results as observable mappings. Changes to
 * settings, user inputs or the chosen preset call scheduleUpdate, which marks an update as
 * requested and hands off to a Debouncer; startUpdate then clears the list and runs a
 * MappingsUpdateWorker. The updating and updateRequested flags are shared with that worker and
 * feed busyBinding. init must run before activate or refresh, because validation uses the
 * canonical input paths built there. close stops updates and persists settings only when the
 * dialog ended with OK.
 */
package de.lanteno.mediatool.filenaming;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.base.Lifecycle;
import de.lanteno.base.Pair;
import de.lanteno.collections.ObservableLists;
import de.lanteno.content.RegularFile;
import de.lanteno.items.ResourceEntry;
import de.lanteno.items.files.IndexStore;
import de.lanteno.listeners.ListenerChain;
import de.lanteno.media.components.MediaEntry;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lookup.ItemLookup;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.mediatool.variables.UserInput;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mvp.Presenter;
import de.lanteno.swing.Debouncer;
import de.lanteno.swing.dialog.DialogModel;
import de.lanteno.swing.dialog.DialogResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNamingPresenter implements Lifecycle, Presenter {

	static final Logger LOG = LoggerFactory.getLogger(FileNamingPresenter.class.getName());
	public static final String USER_INPUT_VALUES_KEY = "fileNamingUserInputValues";
	final static String CASE_TYPE_KEY = "fileNamingCaseType";
	final static String REPLACE_SPACES_KEY = "fileNamingReplaceSpaces";
	final static String REPLACE_SPACES_WITH_KEY = "fileNamingReplaceSpacesWith";
	public final static String GLOBAL_INDEX_KEY = "fileNamingGlobalIndex";
	public final static String KEEP_FOLDER_STRUCTURE_KEY = "fileNamingKeepFolderStructure";
	public final static String SKIP_EXISTING_ITEMS_KEY = "fileNamingSkipExistingItems";
	public final static int FIRST_INDEX = 1;
	/**
	 * Upper bound on the number of items the worker processes per run; with Integer.MAX_VALUE the
	 * length of the file list is the effective limit.
	 */
	static int maxItems = Integer.MAX_VALUE;
	static int pendingLimit = 100;
	private final VariableRegistry appContext;
	final FileNameEvaluator fileNamingStore;
	private final ItemLookup mediaSource;
	final List<MediaEntry> files;
	final FileNamingSettings settings;
	private final DialogModel dialogModel;
	private final Supplier<DialogResult> dialogResultSupplier;
	private final Property<NamingPreset> dialogResult;
	private Binding<String> outputNameBinding;
	final ObservableList<FileMapping> mappings = ObservableLists.create();
	final BooleanBinding busyBinding;
	/**
	 * Key of the preset whose inputs were built last; starting empty means a first result of null,
	 * which maps to the empty key, rebuilds nothing.
	 */
	private String lastAppliedKey = "";
	private Binding<Boolean> absoluteOutputBinding;
	/**
	 * Canonical paths of the input files in the same order as files, so a position here equals the
	 * file's index in the batch.
	 */
	private List<String> canonicalInputPaths;
	/**
	 * Values typed during this session, keyed by variable name, so they survive switching between
	 * presets.
	 */
	private Map<String, Object> userValues = new HashMap<>();
	/**
	 * Values persisted by earlier sessions and loaded in init; the code treats this map as
	 * possibly null.
	 */
	private Map<String, String> savedUserValues;
	/**
	 * Set while a worker runs; cleared by close and by the worker's done.
	 */
	AtomicBoolean updating = new AtomicBoolean();
	/**
	 * Set when something changed since the current run started; the worker checks it before each
	 * file and stops.
	 */
	AtomicBoolean updateRequested = new AtomicBoolean();
	private Debouncer updateScheduler = new Debouncer(this::startUpdate, FileNamingPresenter.pendingLimit);
	private ListenerChain listenerChain = null;
	private DataStore settingsStore;

	@Inject
    public FileNamingPresenter(VariableRegistry appContext, FileNameEvaluator fileNamingStore, CustomConfigLoader fileNamingSource, ItemLookup mediaSource, List<MediaEntry> files, FileNamingSettings settings, DialogModel dialogModel, Supplier<DialogResult> dialogResultSupplier) {
		this.appContext = appContext;
		this.fileNamingStore = fileNamingStore;
		this.mediaSource = mediaSource;
		this.files = files;
		this.settings = settings;
		this.dialogModel = dialogModel;
		this.dialogResultSupplier = dialogResultSupplier;
		this.dialogResult = new SimpleObjectProperty<>();
		// The binding has no dependencies, so it recomputes only because each change to the two
		// flags is followed by busyBinding.invalidate().
		busyBinding = Bindings.createBooleanBinding(() -> updating.get() || updateRequested.get());
		settingsStore = fileNamingSource.getSettings();
    }

	@Override
	public void init() {
		dialogModel.setOkEnabled(false);

		// Resolves each input to its canonical path up front; an IOException aborts init as an
		// UncheckedIOException.
		canonicalInputPaths = files.stream()
				.map(entry -> IndexStore.getFile((ResourceEntry) entry.getResource()))
				.map(file -> {
					try {
						return file.getCanonicalPath();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}})
				.collect(Collectors.toList());

		// Preview of the name the pattern gives the file at index 0. It recomputes when the
		// pattern, extension, case or space options change, and it is invalidated by hand when
		// user inputs change. With no pattern it is empty.
		outputNameBinding = Bindings.createStringBinding(() -> {
			if (settings.getPattern() != null) {
				Pair evaluation;
				try {
					evaluation = fileNamingStore.evaluate(files.get(0), 0, settings);
				} catch (PatternEvaluationException e) {
					// Only the first failed key is logged, and the partial result still supplies a
					// preview name.
					String key = (String) e.getEvaluation().getFailedValues().keySet().iterator().next();
					LOG.warn("Exception extracting value for '{}' while computing filename for filename pattern '{}' and {}",
							key, settings.getPattern(), files.get(0));
					evaluation = e.getPartialResult();
				}
				return ((RegularFile) evaluation.b).getName();
			}
			return "";
		}, settings.patternProperty(), settings.extensionProperty(), settings.caseTypeProperty(), settings.replaceSpacesProperty(), settings.replaceSpacesWithProperty());
		savedUserValues = settingsStore.getStringMap(USER_INPUT_VALUES_KEY);

		// Rebuilds the user input fields only when the preset key actually changes; a null preset
		// counts as the empty key.
		dialogResult.addListener(observable -> {
			var inputValuesKey = dialogResult.getValue() != null ? dialogResult.getValue().getKey() : "";
			if (!lastAppliedKey.equals(inputValuesKey)) {
				lastAppliedKey = inputValuesKey;

				// The non-empty current inputs are saved first, so switching to another preset and
				// back keeps what was typed.
				userValues.putAll(settings.getUserInputs().stream()
					.filter(tv -> !tv.isEmpty())
					.collect(Collectors.toMap(tv -> tv.getVariable().getName(), tv -> tv.valueProperty().getValue())));
				// Gathers the user-input variables from every set of the preset, drops duplicates
				// and orders them by priority from highest to lowest, e.g. 1, 5, 3 becomes 5, 3,
				// 1.
				final List<UserInput> newUserInputs = appContext.getVariableSets(inputValuesKey).stream()
						.flatMap(vd -> vd.getVariables().stream())
					.filter(Variable::isUserInput)
						.distinct()
						.sorted((a1, a2) -> Integer.valueOf(a2.getPriority()).compareTo(Integer.valueOf(a1.getPriority())))
					.map(UserInput::new)
						.collect(Collectors.toList());

				newUserInputs.forEach(tv -> {
					var v = tv.getVariable();
					final String key = v.getName();
					final Class<?> clazz = v.getValueClass();
					// Session values take precedence over persisted ones. Persisted strings are
					// used only for persistent variables and are converted to the variable's value
					// class.
					if (userValues.containsKey(key)) {
						tv.setValue(userValues.get(key));
					} else if (v.isPersistent() && savedUserValues != null) {
						var value = savedUserValues.get(key);
						if (value != null) {
							tv.setValue(convertValue(value, clazz));
						}
					}
				});

				// The inputs and the key are replaced before the preview is invalidated and an
				// update is scheduled, so both see the new inputs.
				settings.getUserInputs().setAll(newUserInputs);
				settings.presetKeyProperty().setValue(inputValuesKey);
				outputNameBinding.invalidate();

				scheduleUpdate();
			}
		});

		// Only the first sub-change is examined, and it triggers only for an update, meaning an
		// element's content changed rather than elements being added, removed or reordered.
		var backingEventListener = new ListChangeListener() {

			@Override
			public void onChanged(Change c) {
				if (c.next() && c.wasUpdated()) {
					outputNameBinding.invalidate();
					scheduleUpdate();
				}
			}
		};
		// Every setting change registered here leads to scheduleUpdate; the chain accumulates all
		// registrations.
		listenerChain = ListenerChain.add(listenerChain, settings.getUserInputs(), backingEventListener);
		listenerChain = ListenerChain.add(listenerChain, settings.getOptions(), backingEventListener);
		listenerChain = ListenerChain.add(listenerChain, settings.patternProperty(), (observable, oldValue, newValue) -> scheduleUpdate());
		listenerChain = ListenerChain.add(listenerChain, settings.extensionProperty(), (observable, oldValue, newValue) -> scheduleUpdate());
		listenerChain = ListenerChain.add(listenerChain, settings.outputFolderProperty(), (observable, oldValue, newValue) -> scheduleUpdate());
		listenerChain = ListenerChain.add(listenerChain, settings.keepFolderStructureProperty(), (observable, oldValue, newValue) -> scheduleUpdate());
		listenerChain = ListenerChain.add(listenerChain, settings.skipExistingItemsProperty(), (observable, oldValue, newValue) -> scheduleUpdate());

		// True only for a non-empty absolute folder, e.g. /data/out gives true and out gives
		// false; the empty check comes first, so Paths.get never receives empty text.
		absoluteOutputBinding = Bindings.createBooleanBinding(() -> {
			return !settings.getOutputFolder().isEmpty()
					&& Paths.get(settings.getOutputFolder()).isAbsolute();
		},
		settings.outputFolderProperty());

		// set persistence defaults
		settingsStore.setDefault(CASE_TYPE_KEY, CaseType.KEEP.name());
		settingsStore.putTransientBoolean(REPLACE_SPACES_KEY, false);
		settingsStore.putTransientString(REPLACE_SPACES_WITH_KEY, "_");
		settingsStore.putTransientInt(GLOBAL_INDEX_KEY, 1);
		settingsStore.putTransientBoolean(KEEP_FOLDER_STRUCTURE_KEY, false);

		// load them into settings object
		settings.caseTypeProperty().setValue(CaseType.valueOf(settingsStore.getString(CASE_TYPE_KEY)));
		// These loads run after the listeners are attached, so the keep-folder and skip-existing
		// assignments can themselves schedule updates.
		settings.replaceSpacesProperty().setValue(settingsStore.getBoolean(REPLACE_SPACES_KEY));
		settings.replaceSpacesWithProperty().setValue(settingsStore.getString(REPLACE_SPACES_WITH_KEY));
		settings.keepFolderStructureProperty().setValue(settingsStore.getBoolean(KEEP_FOLDER_STRUCTURE_KEY));
		settings.skipExistingItemsProperty().setValue(settingsStore.getBoolean(SKIP_EXISTING_ITEMS_KEY));
	}

	@Override
	public void activate() {
		scheduleUpdate();
	}

	@Override
	public void close() {
		// stop all updates
		updateRequested.set(false);
		// Clearing both flags makes a running worker stop at its next check, and its done then
		// neither restarts nor updates the OK state.
		updating.set(false);
		busyBinding.invalidate();
		updateScheduler.cancel();

		// Settings and user values are persisted only when the dialog closed with OK; any other
		// result leaves the stored values as they were.
		if (dialogResultSupplier.get() == DialogResult.OK) {
			storeUserValues();
			settingsStore.put(CASE_TYPE_KEY, settings.getCaseType().name());
			settingsStore.put(REPLACE_SPACES_KEY, settings.isReplaceSpaces());
			settingsStore.put(REPLACE_SPACES_WITH_KEY, settings.getReplaceSpacesWith());
			settingsStore.put(KEEP_FOLDER_STRUCTURE_KEY, settings.isKeepFolderStructure());
			settingsStore.put(SKIP_EXISTING_ITEMS_KEY, settings.isSkipExistingItems());
		}
	}

	@Override
	public void refresh() {
		scheduleUpdate();
	}

	/**
	 * Synchronized on the same lock as startUpdate, so setting the request flag and starting a run
	 * never interleave.
	 */
	synchronized private void scheduleUpdate() {
		// mark the mappings as dirty and let the scheduler start the update
		updateRequested.set(true);
		busyBinding.invalidate();

		updateScheduler.schedule();
	}

	/**
	 * If a worker is running, the request stays set, that worker stops, and its done starts a new
	 * run. Otherwise the flags flip, OK stays disabled until the run finishes, old mappings are
	 * cleared and a new worker starts.
	 */
	final synchronized void startUpdate() {
		LOG.debug("Updating mappings...");

		if (updating.get()) {
			LOG.debug("Already updating marking dirty");
			updateRequested.set(true);
			busyBinding.invalidate();
			return;
		}

		updating.set(true);
		updateRequested.set(false);
		busyBinding.invalidate();
		dialogModel.setOkEnabled(false);

		mappings.clear();

		new MappingsUpdateWorker(this).execute();
	}

	/**
	 * OK is enabled only when no mapping has ERROR severity; null statuses, INFO and WARNING all
	 * pass. An exception leaves OK unchanged and is logged.
	 */
	final void updateOkState() {
		try {
			dialogModel.setOkEnabled(
					mappings.stream()
						.noneMatch(m -> m.getStatus() != null
								&& m.getStatus().getSeverity().equals(Severity.ERROR)));
		} catch (Exception e1) {
			LOG.warn("Error while searching for an error", e1);
		}
	}

	/**
	 * Checks run in this order and the first match wins: empty base name, unwritable target,
	 * duplicate within the batch, collision with an input file, then an existing target. Returns
	 * null when nothing applies. Adding to newPaths records the path for later files; passing null
	 * skips the uniqueness check.
	 */
	final MappingValidation validateMapping(RegularFile evaluation, int index, Set<String> newPaths) {
		final var newOutputPathname = evaluation.getPath().toString();
		if (Strings.isNullOrEmpty(IndexStore.getBaseName(evaluation.getName())))
			return new MappingValidation(ValidationProblem.OutputFileNameEmpty, Severity.ERROR, evaluation);
		else if (!evaluation.isWritable())
			return new MappingValidation(ValidationProblem.OutputFileNotWritable, Severity.ERROR, evaluation);
		else if (newPaths != null && !newPaths.add(newOutputPathname))
			return new MappingValidation(ValidationProblem.FileNameNotUniqueInThisBatch, Severity.ERROR, evaluation);
		else {
			// Matches the output path string against the canonical input paths. For example, file
			// 2 mapping onto input 0's path is an error, while mapping onto its own path is only a
			// warning for RENAME_ONLY.
			final var inputFileIndex = canonicalInputPaths.indexOf(newOutputPathname);
			if (inputFileIndex >= 0 && inputFileIndex != index)
				return new MappingValidation(ValidationProblem.WouldOverwriteInputFile, Severity.ERROR, evaluation);
			else if (inputFileIndex == index)
				switch (settings.getOperation()) {
				case RENAME_ONLY:
					return new MappingValidation(ValidationProblem.InputFileEqualsOutputFile, Severity.WARNING, evaluation);
				default:
					return new MappingValidation(ValidationProblem.WouldOverwriteInputFile, Severity.ERROR, evaluation);
				}

			// With skipping on, an existing target is reported as INFO Skipped instead of going
			// through the overwrite checks, and a failed lookup becomes IOError.
			if (settings.isSkipExistingItems()) {
				try {
					if (!mediaSource.exists(evaluation)) {
						return null;
					} else {
						return new MappingValidation(ValidationProblem.Skipped, Severity.INFO, evaluation);
					}
				} catch (IOException e) {
					return new MappingValidation(ValidationProblem.IOError, Severity.ERROR, evaluation);
				}
			} else {
				// Overwriting an existing file is an error for RENAME_ONLY but only a warning for
				// other operations.
				if (evaluation.exists()) {
					switch (settings.getOperation()) {
					case RENAME_ONLY:
						return new MappingValidation(ValidationProblem.WouldOverwriteExistingFile, Severity.ERROR, evaluation);
					default:
						return new MappingValidation(ValidationProblem.WouldOverwriteExistingFile, Severity.WARNING, evaluation);
					}
				}
			}
		}

		return null;
	}

	public FileNamingSettings getSettings() {
		return settings;
	}

	public Property<NamingPreset> getDialogResult() {
		return dialogResult;
	}

	public ObservableValue<String> getOutputNameValue() {
		return outputNameBinding;
	}

	public ObservableList<FileMapping> getMappings() {
		return mappings;
	}

	public ObservableValue<Boolean> busyProperty() {
		return busyBinding;
	}

	public Binding<Boolean> isAbsoluteOutput() {
		return absoluteOutputBinding;
	}

	Supplier<DialogResult> getDialogResultSupplier() {
		return dialogResultSupplier;
	}

	List<MediaEntry> getFiles() {
		return files;
	}

	/**
	 * Maps BATCH_RENAME to NONE and every other kind, including null, to MOST_RECENT.
	 */
	PresetSelection getMode() {
		if (ItemKind.BATCH_RENAME.equals(settings.getKind()))
			return PresetSelection.NONE;
		else
			return PresetSelection.MOST_RECENT;
	}

	/**
	 * Persists non-empty persistent inputs as strings. An emptied input is also removed from the
	 * saved map, so the merge below drops it, and new values override saved ones with the same
	 * key.
	 */
	private void storeUserValues() {
		final var newValues = this.settings.getUserInputs().stream()
				.filter(tv -> tv.getVariable().isPersistent())
				.filter(tv -> {
					final var key = tv.getVariable().getName();
					final var isEmpty = tv.isEmpty();
					if (isEmpty && savedUserValues != null && savedUserValues.containsKey(key)) {
						savedUserValues.remove(key);
					}
					return !isEmpty;
				})
				.collect(Collectors.toMap(tv -> tv.getVariable().getName(), tv -> tv.valueProperty().getValue().toString()));

		// merge with existing usersValues
		Map<String, String> mergedValues = new HashMap<>();
		if (savedUserValues != null)
			mergedValues.putAll(savedUserValues);
		mergedValues.putAll(newValues);

		settingsStore.putStringMap(USER_INPUT_VALUES_KEY, mergedValues);
	}

	/**
	 * Only String, Integer and Boolean are supported. For example, "42" with Integer.class gives
	 * 42, "yes" with Boolean.class gives false, and any other class throws
	 * IllegalArgumentException.
	 */
	private <T> T convertValue(String value, Class<T> clazz) {
		if (clazz == String.class)
			return (T) value;
		if (clazz == Integer.class)
			return (T) new Integer(Integer.parseInt(value));
		if (clazz == Boolean.class)
			return (T) new Boolean(Boolean.parseBoolean(value));
		throw new IllegalArgumentException("Unknown value class " + clazz);
	}

	/**
	 * @return the stored global index
	 */
	public int getGlobalIndex() {
		return settingsStore.getInt(GLOBAL_INDEX_KEY);
	}

	/**
	 * Sets the stored counter back to FIRST_INDEX, which is 1.
	 */
	public void resetGlobalIndex() {
		settingsStore.putInt(GLOBAL_INDEX_KEY, FIRST_INDEX);
	}
}
