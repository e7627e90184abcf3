/*
 * Holds the state behind the FCPXML export dialog: the items to export, an ExportOptions built
 * from stored preferences, the library locations on offer and the event-name history. The @Inject
 * constructor starts a ValidationWorker that summarizes the items in the background and later
 * fills validationResult, then reads the preferences, builds the options, fills the location list
 * and starts a RecentLibrariesWorker. saveSettings writes the edited options and both histories
 * back to the same preference namespace, and isExportReady combines one option with the validation
 * outcome. ValidationWorker and findRecentFolders report failures through exportError, which
 * listeners can observe via addErrorListener.
 */
package de.lanteno.mediatool.export;

import de.lanteno.content.ResourceException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.export.fcpxml.ExportOptions;
import de.lanteno.media.components.export.fcpxml.ExportOptionsBuilder;
import de.lanteno.media.components.export.fcpxml.FcpXmlExporter;
import de.lanteno.media.components.export.fcpxml.ItemMetadataSummary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDialogModel {

	/**
	 * Maximum number of historic library locations to store in preferences.
	 */
	private static final int MAX_LIBRARY_HISTORY = 10;
	/**
	 * Maximum number of event names to store in preferences.
	 */
	private static final int MAX_EVENT_NAME_HISTORY = 5;

	/**
	 * Every preference of this dialog lives under this namespace, used by both constructors and by
	 * saveSettings.
	 */
	private static final String DIALOG_PREFERENCES_NODE = "exportAsFCPXXMLDialog";

	private static final String LIBRARY_KEY = "library";
	private static final String LIBRARY_HISTORY_KEY = "libraryHistory";
	private static final String EVENT_NAME_KEY = "eventName";
	private static final String EVENT_NAME_HISTORY_KEY = "eventNameHistory";
	private static final String COPY_ASSETS_KEY = "copyAssets";
	private static final String INCLUDE_REJECTED_KEY = "includeRejected";
	private static final String KEYWORDS_FROM_TAGS_KEY = "keywordsFromTags";
	private static final String KEYWORDS_FROM_SUBCLIPS_KEY = "keywordsFromSubclips";
	private static final String KEYWORDS_FROM_FOLDERS_KEY = "keywordsFromFolders";
	private static final String KEYWORDS_FROM_FOLDERS_ROOT_KEY = "keywordsFromFoldersRoot";
	private static final String FAVORITES_FROM_SUBCLIPS_KEY = "favoritesFromSubclips";
	private static final String FAVORITES_FROM_IN_OUT_KEY = "favoritesFromInOut";
	private static final String FAVORITES_FROM_RATING_KEY = "favoritesFromRating";
	private static final String FAVORITES_MIN_RATING_KEY = "favoritesMinRating";
	private static final String USE_RELATIVE_PATHS_KEY = "useRelativePaths";
	private static final String OPEN_AFTER_EXPORT_KEY = "openAfterExport";

	/**
	 * The logger is named after FcpXmlExporter, so this model's messages appear under that
	 * category.
	 */
	private final Logger logger = LoggerFactory.getLogger(FcpXmlExporter.class);
	private final IndexControl mediaLibrary;

	/**
	 * The caller's list is kept, not copied; ValidationWorker reads it on a background thread as
	 * soon as the constructor starts it.
	 */
	final ArrayList<RegularFile> items;
	private final boolean sendTo;
	/**
	 * Null in send-to mode and in the format-version constructor; saveSettings checks for that
	 * before saving the choice.
	 */
	private final SimpleBooleanProperty openAfterExport;

	private final DataStore datastore;

	final ExportOptions config;

	/**
	 * Errors that occurred while validating the items or searching for libraries.
	 */
	final SimpleObjectProperty<Exception> exportError = new SimpleObjectProperty<>();

	/**
	 * Entries of the library location choice: library files and status entries.
	 */
	final ObservableList<Object> locations = FXCollections.observableArrayList();

	/**
	 * Library files, most recent first once saveSettings has moved the current output file to the
	 * front; loaded from LIBRARY_HISTORY_KEY.
	 */
	final ArrayList<File> libraryHistory = Lists.newArrayList();

	/**
	 * Non-empty event names read from preferences; saveSettings works on the stored array rather
	 * than on this list.
	 */
	private final ArrayList<String> eventNameHistory = Lists.newArrayList();

	/**
	 * Stays null until ValidationWorker.done sets it, and is set to null again when validation
	 * failed.
	 */
	SimpleObjectProperty<ItemMetadataSummary> validationResult = new SimpleObjectProperty<>();

	@Inject
	public ExportDialogModel(IndexControl mediaLibrary, CustomConfigLoader settings, ArrayList<RegularFile> items,
			boolean sendTo, SimpleBooleanProperty openAfterExport) {
		this.mediaLibrary = mediaLibrary;
		this.items = items;
		this.sendTo = sendTo;
		this.openAfterExport = sendTo ? null : openAfterExport;
		// Validation starts before the preferences are read; it needs only items and exportError,
		// and exportError already exists because field initializers run before this body.
		startValidation();

		datastore = settings.getSettings().namespace(DIALOG_PREFERENCES_NODE);
		registerDefaults(datastore);
		config = createConfig(datastore);
		if (!sendTo) {
			// Only a dialog-owned property receives the stored open-after-export choice; in
			// send-to mode there is none.
			openAfterExport.set(datastore.getBoolean(OPEN_AFTER_EXPORT_KEY));
		}

		if (sendTo) {
			// The forced value is never written back, because saveSettings skips
			// USE_RELATIVE_PATHS_KEY in send-to mode.
			config.getFlattenBins().set(false);
		}

		// initDialogState and loadEventNameHistory both require datastore and config, so they run
		// last.
		initDialogState();
		loadEventNameHistory();
	}

	/**
	 * Creates a model with a fixed format version, without validating the items or loading the dialog history.
	 */
	public ExportDialogModel(IndexControl mediaLibrary, CustomConfigLoader settings, ArrayList<RegularFile> items,
			boolean sendTo, FcpxVersionSpec formatVersion) {
		this.mediaLibrary = mediaLibrary;
		this.items = items;
		// The sendTo field is false here whatever the argument, which only sets flattenBins; no
		// validation, location list or name history is set up, so validationResult stays null and
		// isExportReady returns false unless something else sets it.
		this.sendTo = false;
		this.openAfterExport = null;

		datastore = settings.getSettings().namespace(DIALOG_PREFERENCES_NODE);
		registerDefaults(datastore);
		config = createConfig(datastore);
		config.getFlattenBins().set(sendTo);
		this.config.getFormatVersion().set(formatVersion);
	}

	ArrayList<RegularFile> getItems() {
		return items;
	}

	public ExportOptions getConfig() {
		return config;
	}

	boolean isSendTo() {
		return sendTo;
	}

	public SimpleBooleanProperty getOpenAfterExportProperty() {
		return openAfterExport;
	}

	SimpleObjectProperty<ItemMetadataSummary> getValidationResult() {
		return validationResult;
	}

	ObservableList<Object> getLocations() {
		return locations;
	}

	Logger getLogger() {
		return logger;
	}

	/**
	 * Listeners fire whenever ValidationWorker or findRecentFolders stores a failure, and
	 * ValidationWorker stores it from its background thread.
	 */
	void addErrorListener(ChangeListener listener) {
		exportError.addListener(listener);
	}

	private void startValidation() {
		new ValidationWorker(this).execute();
	}

	private void initDialogState() {
		Preconditions.checkNotNull(datastore, "datastore should not be null");
		Preconditions.checkNotNull(config, "config should not be null");

		// initialize library location field
		locations.addListener((ListChangeListener) c -> {
			// Caps the list at MAX_LIBRARY_HISTORY + 2 = 12 entries: while it holds 13 or more,
			// the entry at index 10 is removed.
			while (c.getList().size() > MAX_LIBRARY_HISTORY + 2) {
				c.getList().remove(MAX_LIBRARY_HISTORY);
			}
		});

		// A ChangeListener fires only on later changes, so an output file already set by
		// createConfig is not inserted here; a new file goes to index 0 unless it is already
		// listed.
		config.getOutputFile().addListener((ChangeListener<File>) (observable, oldValue, newValue) -> {
			if (!locations.contains(newValue)) {
				locations.add(0, newValue);
			}
		});
		// The three status entries are added after both listeners are in place and stay behind
		// every file inserted at index 0.
		locations.add(LocationStatus.INDEXING);
		locations.add(LocationStatus.NONE);
		locations.add(LocationStatus.LOCATE);

		// Stored history paths become File objects before the recent-library search starts, since
		// that worker is given this model.
		libraryHistory.addAll(Arrays.stream(datastore.getStringArray(LIBRARY_HISTORY_KEY)).map(File::new)
				.collect(Collectors.toList()));
		startRecentFolderSearch();
	}

	private void startRecentFolderSearch() {
		new RecentLibrariesWorker(this).execute();
	}

	/**
	 * Search for most recently created Final Cut Pro X libraries that are
	 * not yet among the stored recent locations.
	 *
	 * @param recent currently stored recent locations
	 * @return found libraries not contained in {@code recent}
	 */
	ArrayList<File> findRecentFolders(ArrayList<File> recent) {
		// Only free history slots are filled: with 7 stored locations at most 3 libraries are
		// returned, and with 10 or more no search is made.
		int size = MAX_LIBRARY_HISTORY - recent.size();
		if (size <= 0) {
			return Lists.newArrayListWithCapacity(0);
		}
		ArrayList<File> result = Lists.newArrayList();
		try {
			List<Folder> searchRoots = new ArrayList<>();
			List<FsNode> candidates = new ArrayList<>();

			// Candidates come from the Movies folder in the user's home plus the root of each
			// mounted system volume; collecting the roots into a set removes duplicates.
			searchRoots.add(FileUtils.toFolder(new File(System.getProperty("user.home"))).resolveFolder("Movies"));
			searchRoots.addAll(mediaLibrary.findVolumes(VolumeProvider::isMountedSystemVolume).stream()
					.map(volume -> volume.getVolume().getRoot()).collect(Collectors.toSet()));

			for (Folder searchRoot : searchRoots) {
				// A missing root is skipped instead of ending the whole search.
				if (!searchRoot.exists()) {
					logger.debug("Location does not exist. Skipping {}", searchRoot);
					continue;
				}
				// Entries whose name has the fcpbundle extension become candidates.
				searchRoot.filterEntries(entry -> "fcpbundle".equals(FileUtils.getExtension(entry.getName())))
						.forEach(candidates::add);
			}

			// Sorts newest first by comparing the second argument's creation time with the first;
			// an unreadable creation time is recorded in exportError and that pair counts as
			// equal. Already stored locations are dropped before the limit, so with size 3 the
			// three newest unlisted libraries are kept.
			result.addAll(candidates.stream().sorted((y, y1) -> {
				try {
					return y1.getCreationTime().compareTo(y.getCreationTime());
				} catch (ResourceException e) {
					exportError.set(e);
				}
				return 0;
			}).map(FileUtils::fromResource).filter(file -> !recent.contains(file)).limit(size)
					.collect(Collectors.toCollection(ArrayList::new)));

		} catch (ResourceException e) {
			// A failure while collecting candidates is recorded and an empty list is returned,
			// because result is filled only after every root has been scanned.
			exportError.set(e);
		}
		return result;
	}

	private void loadEventNameHistory() {
		Preconditions.checkNotNull(datastore, "datastore should not be null");
		Preconditions.checkNotNull(config, "config should not be null");

		// Null or empty stored names are dropped.
		eventNameHistory.addAll(Arrays.stream(datastore.getStringArray(EVENT_NAME_HISTORY_KEY))
				.filter(name -> !Strings.isNullOrEmpty(name)).collect(Collectors.toCollection(ArrayList::new)));
	}

	ArrayList<String> getEventNameHistory() {
		return eventNameHistory;
	}

	/**
	 * Registers a transient value for every key this model reads or writes; both constructors call
	 * this before createConfig.
	 */
	private void registerDefaults(DataStore settings) {
		settings.putTransientString(LIBRARY_KEY, "");
		settings.putTransientStringArray(LIBRARY_HISTORY_KEY, new String[] {});
		settings.putTransientString(EVENT_NAME_KEY, "");
		settings.putTransientStringArray(EVENT_NAME_HISTORY_KEY, new String[] {});
		settings.putTransientBoolean(COPY_ASSETS_KEY, true);
		settings.putTransientBoolean(INCLUDE_REJECTED_KEY, false);
		settings.putTransientBoolean(KEYWORDS_FROM_TAGS_KEY, true);
		settings.putTransientBoolean(KEYWORDS_FROM_SUBCLIPS_KEY, false);
		settings.putTransientBoolean(KEYWORDS_FROM_FOLDERS_KEY, false);
		settings.putTransientString(KEYWORDS_FROM_FOLDERS_ROOT_KEY, "");
		settings.putTransientBoolean(FAVORITES_FROM_SUBCLIPS_KEY, true);
		settings.putTransientBoolean(FAVORITES_FROM_IN_OUT_KEY, false);
		settings.putTransientBoolean(FAVORITES_FROM_RATING_KEY, true);
		settings.putTransientInt(FAVORITES_MIN_RATING_KEY, 1);
		settings.putTransientBoolean(USE_RELATIVE_PATHS_KEY, false);
		settings.putTransientBoolean(OPEN_AFTER_EXPORT_KEY, true);
	}

	private ExportOptions createConfig(DataStore settings) {
		// Empty stored strings leave the builder's own output file, title and bin root. Each key
		// is paired with one option here and with that same option in saveSettings, for example
		// COPY_ASSETS_KEY with includeMarkers; the two pairings must change together or a saved
		// value is read back into another option.
		ExportOptionsBuilder builder = ExportOptions.newBuilder();

		// set info
		if (!Strings.isNullOrEmpty(settings.getString(LIBRARY_KEY))) {
			builder.setOutputFile(new File(settings.getString(LIBRARY_KEY)));
		}
		if (!Strings.isNullOrEmpty(settings.getString(EVENT_NAME_KEY))) {
			builder.setTitle(settings.getString(EVENT_NAME_KEY));
		}

		// set bin root
		if (!Strings.isNullOrEmpty(settings.getString(KEYWORDS_FROM_FOLDERS_ROOT_KEY))) {
			builder.setBinRoot(FsPath.of(settings.getString(KEYWORDS_FROM_FOLDERS_ROOT_KEY)));
		}

		// set data options
		builder.setIncludeMarkers(settings.getBoolean(COPY_ASSETS_KEY))
				.setIgnoreSubclips(settings.getBoolean(INCLUDE_REJECTED_KEY))
				.setIncludeAudio(settings.getBoolean(KEYWORDS_FROM_TAGS_KEY))
				.setIncludeRates(settings.getBoolean(KEYWORDS_FROM_SUBCLIPS_KEY))
				.setIncludeSources(settings.getBoolean(KEYWORDS_FROM_FOLDERS_KEY));
		// set media options
		builder.setCopyMedia(settings.getBoolean(FAVORITES_FROM_SUBCLIPS_KEY))
				.setRebaseMedia(settings.getBoolean(FAVORITES_FROM_IN_OUT_KEY))
				.setWriteXml(settings.getBoolean(FAVORITES_FROM_RATING_KEY))
				.setMinimumRating(Rating.fromValue(settings.getInt(FAVORITES_MIN_RATING_KEY)))
				.setFlattenBins(settings.getBoolean(USE_RELATIVE_PATHS_KEY));

		return builder.build();
	}

	void saveSettings() {

		// update history
		if (config.getOutputFile().get() != null) {
			datastore.putString(LIBRARY_KEY, config.getOutputFile().get().getPath());
			// The current output file becomes the stored library and moves to the front of the
			// history: with history [A, B, C] and output B the saved order is [B, A, C].
			libraryHistory.remove(config.getOutputFile().get());
			libraryHistory.add(0, config.getOutputFile().get());
		} else {
			// Without an output file the stored library is removed, but the history is kept.
			datastore.remove(LIBRARY_KEY);
		}
		// Only the first MAX_LIBRARY_HISTORY paths are saved.
		String[] libraryPathsHistory = libraryHistory.stream().map(File::getPath).limit(MAX_LIBRARY_HISTORY)
				.toArray(String[]::new);
		datastore.putStringArray(LIBRARY_HISTORY_KEY, libraryPathsHistory);

		// Works on the names stored in preferences, not on the eventNameHistory field, which this
		// local hides.
		List<String> eventNameHistory = new ArrayList<>(
				Arrays.asList(datastore.getStringArray(EVENT_NAME_HISTORY_KEY)));
		if (Strings.isNullOrEmpty(config.getTitle().get())) {
			// An empty title is replaced inside the options by the default title, which the export
			// then uses, and the stored event name is removed.
			config.getTitle().set(config.getDefaultTitle());
			datastore.remove(EVENT_NAME_KEY);
		} else {
			datastore.putString(EVENT_NAME_KEY, config.getTitle().get());
			// The title moves to the front and the list is cut to MAX_EVENT_NAME_HISTORY = 5:
			// stored [a, b, c, d, e] with title f becomes [f, a, b, c, d].
			eventNameHistory.remove(config.getTitle().get());
			eventNameHistory.add(0, config.getTitle().get());
		}
		datastore.putStringArray(EVENT_NAME_HISTORY_KEY,
				eventNameHistory.stream().limit(MAX_EVENT_NAME_HISTORY).toArray(String[]::new));

		datastore.putBoolean(COPY_ASSETS_KEY, config.getIncludeMarkers().get());
		datastore.putBoolean(INCLUDE_REJECTED_KEY, config.getIgnoreSubclips().get());
		datastore.putBoolean(KEYWORDS_FROM_TAGS_KEY, config.getIncludeAudio().get());
		datastore.putBoolean(KEYWORDS_FROM_SUBCLIPS_KEY, config.getIncludeRates().get());
		datastore.putBoolean(KEYWORDS_FROM_FOLDERS_KEY, config.getIncludeSources().get());

		// A null bin root removes the key, so createConfig leaves the builder's bin root unset on
		// the next load.
		if (config.getBinRoot().get() == null) {
			datastore.remove(KEYWORDS_FROM_FOLDERS_ROOT_KEY);
		} else {
			datastore.putString(KEYWORDS_FROM_FOLDERS_ROOT_KEY, config.getBinRoot().get().toString());
		}
		datastore.putBoolean(FAVORITES_FROM_SUBCLIPS_KEY, config.getCopyMedia().get());
		datastore.putBoolean(FAVORITES_FROM_IN_OUT_KEY, config.getRebaseMedia().get());
		datastore.putBoolean(FAVORITES_FROM_RATING_KEY, config.getWriteXml().get());

		// Rating is saved as its star count and turned back into a Rating by Rating.fromValue in
		// createConfig.
		datastore.putInt(FAVORITES_MIN_RATING_KEY, config.getMinimumRating().get().getStars());

		// Skipped in send-to mode so the forced flattenBins value does not replace the stored one.
		if (!sendTo) {
			datastore.putBoolean(USE_RELATIVE_PATHS_KEY, config.getFlattenBins().get());
			// The property is also null in the format-version constructor, where sendTo is false.
			if (openAfterExport != null) {
				datastore.putBoolean(OPEN_AFTER_EXPORT_KEY, openAfterExport.get());
			}
		}
	}

	boolean isExportReady() {
		// True only when copyMedia is on and validation has finished with a summary that reports
		// isOverlapping; before ValidationWorker.done runs, it is false.
		return getConfig().getCopyMedia().get() && validationResult.get() != null
				&& validationResult.get().isOverlapping();
	}
}
