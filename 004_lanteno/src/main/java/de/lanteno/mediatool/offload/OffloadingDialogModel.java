/*
 * Holds the state of the offload dialog as JavaFX properties: one source folder, a fixed number of
 * destination slots, a backup name, a comment and the copy options. It turns that state into
 * ExportOptions and writes it back to a namespaced settings store. The constructor seeds fallback
 * values, loads stored settings, builds the status-message binding and attaches the source
 * listeners, in that order. A source change starts a SourceSizeWorker, which fills totalSize in
 * the background, and derives a backup name. The status binding and hasEnoughFreeSpace both read
 * totalSize.
 */
package de.lanteno.mediatool.offload;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.app.features.FeatureChecker;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.resources.ByteUnit;
import de.lanteno.resources.LocationKind;
import de.lanteno.content.Folder;
import de.lanteno.resources.files.IndexStore;
import de.lanteno.resources.files.VolumeKind;
import de.lanteno.resources.checksum.ChecksumMethod;
import de.lanteno.logging.LogFormatter;
import de.lanteno.format.NumberFormatter;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.hashlist.ExportOptions;
import de.lanteno.media.components.mm.DisplayNames;
import de.lanteno.media.components.mm.MediaInfoProvider;
import de.lanteno.media.components.mm.MediaItem;
import de.lanteno.mediatool.util.FileLocations;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.FeatureFlag;
import de.lanteno.platform.AppDirectories;
import de.lanteno.process.Platform;
import de.lanteno.swing.icons.LocationIcon;
import de.lanteno.swing.plaf.dark.UI;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.WritableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingDialogModel {

	static final Logger LOG = LoggerFactory.getLogger(OffloadingDialogModel.class);
	private static final int MAX_HISTORY_SIZE = 3;
	private static final String CREATE_MEDIA_HASH_LIST_KEY = "createMediaHashList";
	private static final String DESTINATIONS_KEY = "destinations";
	private static final String DESTINATION_HISTORY_KEY = "destinationHistory";
	private static final String DO_NOT_SHOW_WARNING_AGAIN_KEY = "doNotShowWarningAgain";
	private static final String EJECT_SOURCES_AFTER_COPY_KEY = "ejectSourcesAfterCopy";
	private static final String PRE_ANALYZE_AFTER_COPY_KEY = "preAnalyzeAfterCopy";
    private static final String REPLACE_CORRUPTED_FILES_KEY = "replaceCorruptedFiles";
    private static final String IGNORE_HIDDEN_FILES_KEY = "ignoreHiddenFiles";
	private static final String CHECKSUM_METHOD_KEY = "checksumMethod";
	private static final String SOURCE_FOLDER_BACKUP_NAME_MAP_KEY = "sourceFolderBackupNameMap";
	private static final String SOURCE_HISTORY_KEY = "sourceHistory";
	private static final String SETTINGS_GROUP_KEY = "offloadingDialog";
	/**
	 * Static, so every instance shares it, and each constructor call sets it again from the
	 * feature flag.
	 */
	private static Integer maxDestinations;
	private final MediaInfoProvider mediaManager;
	private final DataStore settings;

	ObjectProperty<Folder> sourceFolder = new SimpleObjectProperty<>();
	/**
	 * The extractor makes the list fire a change when any slot's value changes, not only when
	 * slots are added or removed. That is why statusMessage, which depends on this list,
	 * recomputes when a destination is set or cleared.
	 */
	private ObservableList<ObjectProperty<Folder>> destinationFolders = FXCollections.observableArrayList(c -> new Observable[] { c });
	private StringProperty backupName = new SimpleStringProperty("");
	private Binding<String> statusMessage;
	private BooleanProperty hasValidSelection = new SimpleBooleanProperty();
	/**
	 * Package-private because SourceSizeWorker.done writes it. It holds the size from the last
	 * completed computation.
	 */
	LongProperty totalSize = new SimpleLongProperty(0L);
	private StringProperty comment = new SimpleStringProperty("");
	private List<String> sourceHistory = new ArrayList<>();
	private List<String> destinationHistory = new ArrayList<>();
	private BooleanProperty createMediaHashList = new SimpleBooleanProperty(true);
	private BooleanProperty replaceCorruptedFiles = new SimpleBooleanProperty(false);
	private BooleanProperty doNotShowWarningAgain = new SimpleBooleanProperty(false);
	private BooleanProperty ignoreHiddenFiles = new SimpleBooleanProperty(true);
	private BooleanProperty ejectSourcesAfterCopy = new SimpleBooleanProperty(false);
	private BooleanProperty preAnalyzeAfterCopy = new SimpleBooleanProperty(false);
	/**
	 * Stays XXHASH64 unless configurableChecksum lets loadSettings replace it with the stored
	 * value.
	 */
	private final SimpleObjectProperty<ChecksumMethod> checksumMethod = new SimpleObjectProperty<>(ChecksumMethod.XXHASH64);
	private final Path homePath;
	/**
	 * The most recently started size computation. statusMessage reads isDone on it to report
	 * whether the size is final.
	 */
	private SwingWorker<Long, Void> sizeWorker;
	private final SwingApplication appInfo;
	private final boolean configurableChecksum;

	@Inject
	public OffloadingDialogModel(Folder initialSource, MediaInfoProvider mediaManager, CustomConfigLoader componentBuilder, FeatureChecker featureChecker, SwingApplication appInfo) {
		this.mediaManager = mediaManager;
		// if the feature flag MULTI_DESTINATION_OFFLOADING is enabled the user can have up to 4
		// destinations
		OffloadingDialogModel.maxDestinations = featureChecker.isEnabled(FeatureFlag.MULTI_DESTINATION_OFFLOADING) ? 4 : 1;
		configurableChecksum = featureChecker.isEnabled(FeatureFlag.CONFIGURABLE_CHECKSUM_METHOD);
		// All keys below are read and written inside the offloadingDialog namespace of the shared
		// settings.
		settings = componentBuilder.getSettings().namespace(SETTINGS_GROUP_KEY);
		this.appInfo = appInfo;

		// Creates the empty slots once, for example 4 when multi-destination offloading is enabled
		// and 1 otherwise. Other methods only set or clear these slots and never add or remove
		// them.
		while (destinationFolders.size() < OffloadingDialogModel.maxDestinations) {
			ObjectProperty<Folder> prop = new SimpleObjectProperty<>();
			destinationFolders.add(prop);
		}

		// Defaults must be in place before loadSettings, so that keys that were never saved still
		// return a value.
		saveDefaults();
		loadSettings();

		// the status message gets constructed on changes in the selected source or destination
		// folder
		statusMessage = Bindings.createStringBinding(() -> {
			hasValidSelection.set(false);
			String message;
			if (destinationFolders.stream().allMatch(prop -> prop.get() == null)) {
				message = Resources.getString("OffloadingDialog.StatusMessage.SelectDestination");
			} else if (sourceFolder.get() == null) {
				message = Resources.getString("OffloadingDialog.StatusMessage.SelectSource");
			} else if (destinationFolders.stream().anyMatch(prop -> sourceFolder.get().equals(prop.get()))) {
				message = Resources.getString("OffloadingDialog.StatusMessage.DestinationIsSource");
			} else if (isDestinationInsideSource()) {
				message = Resources.getString("OffloadingDialog.StatusMessage.DestinationIsDescendant");
			} else {
				// Passed to the message twice, as 1 once the size worker has finished and 0 while
				// it is still running or was never started.
				int isCompleted = sizeWorker != null && sizeWorker.isDone() ? 1 : 0;
				ByteUnit byteUnit = ByteUnit.b(totalSize.get());
				String formattedSize = NumberFormatter.format(byteUnit.a(totalSize.get()), 3) + " " + byteUnit.b();
				message = Resources.formatText("OffloadingDialog.StatusMessage.SourceAndDestinationSelected",
						FileLocations.getFolderStatus(mediaManager, sourceFolder.get()),
						isCompleted,
						formattedSize,
						FileLocations.getFolderStatus(mediaManager, destinationFolders.get(0).get()),
						destinationFoldersProperty().stream().filter(p -> p.get() != null).count() - 1,
						isCompleted);
				hasValidSelection.set(true);
			}
			return UI.toHtml(message);
		}, sourceFolder, destinationFolders, totalSize, backupName);

		// Each source change, including a change to null, cancels any running computation and
		// starts a new one for the new value.
		sourceFolder.addListener((o, v1, v2) -> startComputingSize(v2));
		// Picks the backup name in order of priority: the name last saved for this source path,
		// then on Windows the described name of a drive root, then the folder's display name. A
		// null source gives an empty description, which sanitizeBackupName turns into the default
		// name.
		sourceFolder.addListener((o, v1, v2) -> {
			String description;
			if (sourceFolder.get() == null)
				description = "";
			else {
				String backupFolderName = settings.getStringMap(OffloadingDialogModel.SOURCE_FOLDER_BACKUP_NAME_MAP_KEY).get(IndexStore.toFile(sourceFolder.get()).getPath());
				if (!Strings.isNullOrEmpty(backupFolderName))
					description = backupFolderName;
				else if (Platform.isWindows()
						&& sourceFolder.get().equals(sourceFolder.get().getKind().root()))
					description = mediaManager.describe(sourceFolder.get()).asText();
				else {
					description = DisplayNames.nameOf(new File(sourceFolder.get().getPath()));
				}
			}
			backupName.setValue(sanitizeBackupName(description));
		});

		// Set after the listeners are attached, so an initial source also triggers the size
		// computation and the backup name.
		if (initialSource != null)
			sourceFolder.setValue(initialSource);

		homePath = Paths.get(System.getProperty("user.home"));
	}

	/**
	 * Example on Windows: "C:\Footage" loses "C:\" and becomes "Footage". Characters in
	 * AppDirectories.invalidChars are then removed, and a result that ends up empty falls back to
	 * the localized default name.
	 */
	private static String sanitizeBackupName(@Nonnull String description) {
		String cleanedName = description;
		// removes the drive letter followed by a colon and a backslash
		if (Platform.isWindows())
			cleanedName = cleanedName.replaceAll("\\w:\\\\", "");
		// remove the invalid characters
		for (Character c : AppDirectories.invalidChars()) {
			cleanedName = cleanedName.replace(c.toString(), "");
		}
		if (cleanedName.isEmpty())
			cleanedName = Resources.getString("OffloadingDialog.BackupName.Default");
		return cleanedName;
	}


	/**
	 * Keeps a most-recently-used list of paths with no duplicates and at most MAX_HISTORY_SIZE
	 * entries. Example: [a, b, c] plus d gives [d, a, b], and [a, b, c] plus b gives [b, a, c].
	 */
	private static void rememberInHistory(List<String> history, Folder folder) {
		String folderPath = IndexStore.toFile(folder).getPath();
		history.remove(folderPath);
		history.add(0, folderPath);
		while (history.size() > MAX_HISTORY_SIZE)
			history.remove(history.size() - 1);
	}

	/**
	 * True if any filled slot is a descendant of the source, according to
	 * IndexStore.isDescendant(source, destination). An IOException is logged, and that slot then
	 * counts as not inside the source.
	 */
	private boolean isDestinationInsideSource() {
		if (sourceFolder.get() == null)
			return false;
		else
			return destinationFolders.stream().filter(prop -> prop.get() != null).anyMatch(prop -> {
				try {
					return IndexStore.isDescendant(IndexStore.toFile(sourceFolder.get()), IndexStore.toFile(prop.get()));
				} catch (IOException e) {
					OffloadingDialogModel.LOG.warn("Error checking if destination {} is descendant of source {}", LogFormatter.describe((Object) prop.get()), LogFormatter.describe(sourceFolder));
					return false;
				}
			});
	}

	/**
	 * cancel(true) interrupts the old worker. Its done method then skips the update, so an older
	 * result cannot overwrite the size of the newer source.
	 */
	private void startComputingSize(Folder folder) {
		if (sizeWorker != null && !sizeWorker.isDone())
			sizeWorker.cancel(true);
		sizeWorker = new SourceSizeWorker(this, folder);
		sizeWorker.execute();
	}

	/**
	 * Uses the fields' initial values as fallbacks: hash list and ignore hidden files are on, the
	 * other flags are off, the checksum method is XXHASH64 and the history lists and destination
	 * list are empty.
	 */
	private void saveDefaults() {
		settings.putTransientStringArray(OffloadingDialogModel.SOURCE_HISTORY_KEY, new String[0]);
		settings.putTransientStringArray(OffloadingDialogModel.DESTINATIONS_KEY, new String[0]);
		settings.putTransientStringArray(OffloadingDialogModel.DESTINATION_HISTORY_KEY, new String[0]);
		settings.setDefault(OffloadingDialogModel.SOURCE_FOLDER_BACKUP_NAME_MAP_KEY, Maps.newHashMap());
		settings.putTransientBoolean(OffloadingDialogModel.CREATE_MEDIA_HASH_LIST_KEY, createMediaHashList.get());
		settings.putTransientBoolean(OffloadingDialogModel.REPLACE_CORRUPTED_FILES_KEY, replaceCorruptedFiles.get());
		settings.putTransientBoolean(OffloadingDialogModel.EJECT_SOURCES_AFTER_COPY_KEY, ejectSourcesAfterCopy.get());
		settings.putTransientBoolean(OffloadingDialogModel.DO_NOT_SHOW_WARNING_AGAIN_KEY, doNotShowWarningAgain.get());
		settings.putTransientBoolean(OffloadingDialogModel.PRE_ANALYZE_AFTER_COPY_KEY, preAnalyzeAfterCopy.get());
		settings.putTransientBoolean(OffloadingDialogModel.IGNORE_HIDDEN_FILES_KEY, ignoreHiddenFiles.get());
		settings.setDefault(OffloadingDialogModel.CHECKSUM_METHOD_KEY, checksumMethod.get().name());
	}

	private void loadSettings() {
		// Appends to the lists, which are still empty at this point because this runs only from
		// the constructor.
		Collections.addAll(sourceHistory, settings.getStringArray(OffloadingDialogModel.SOURCE_HISTORY_KEY));
		Collections.addAll(destinationHistory, settings.getStringArray(OffloadingDialogModel.DESTINATION_HISTORY_KEY));
		restoreDestinations();
		createMediaHashList.setValue(settings.getBoolean(OffloadingDialogModel.CREATE_MEDIA_HASH_LIST_KEY));
		replaceCorruptedFiles.setValue(settings.getBoolean(OffloadingDialogModel.REPLACE_CORRUPTED_FILES_KEY));
		doNotShowWarningAgain.setValue(settings.getBoolean(OffloadingDialogModel.DO_NOT_SHOW_WARNING_AGAIN_KEY));
		ejectSourcesAfterCopy.setValue(settings.getBoolean(OffloadingDialogModel.EJECT_SOURCES_AFTER_COPY_KEY));
		preAnalyzeAfterCopy.setValue(settings.getBoolean(OffloadingDialogModel.PRE_ANALYZE_AFTER_COPY_KEY));
		ignoreHiddenFiles.setValue(settings.getBoolean(OffloadingDialogModel.IGNORE_HIDDEN_FILES_KEY));
		// Without the feature flag the stored method is ignored and the initial XXHASH64 stays in
		// place.
		if (configurableChecksum) {
			checksumMethod.set(ChecksumMethod.fromName(settings.getString(OffloadingDialogModel.CHECKSUM_METHOD_KEY)));
		}
	}

	/**
	 * Paths that no longer exist are skipped. Folders beyond the slot count, and duplicates, are
	 * dropped without notice because addDestination returns false for them.
	 */
	private void restoreDestinations() {
		List<String> destinations = Lists.newArrayList(settings.getStringArray(OffloadingDialogModel.DESTINATIONS_KEY));
		for (String path : destinations) {
			File f = new File(path);
			Folder folder = null;
			if (!f.exists())
				continue;
			try {
				folder = toFolder(f);
			} catch (Exception ex) {
				// only an I/O failure is tolerated here, anything else propagates
				if (!(ex instanceof IOException))
					throw ex;
				OffloadingDialogModel.LOG.warn("Unable to create destination folder from history", LogFormatter.describe((Object) f));
				continue;
			}
			this.addDestination(folder);
		}
	}

	/**
	 * Fills the first empty slot. Returns false if the folder is already selected or every slot is
	 * taken.
	 */
	private boolean addDestination(@Nonnull Folder selectedFolder) {
		if (destinationFolders.stream().anyMatch(prop -> selectedFolder.equals(prop.get())))
			return false; // already selected, do nothing
		for (ObjectProperty<Folder> folderProperty : destinationFolders) {
			if (folderProperty.get() == null) {
				folderProperty.set(selectedFolder);
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: slots [A, B, C, null] with B removed become [A, null, C, null], which is then
	 * compacted to [A, C, null, null]. Only the first matching slot is cleared.
	 */
	void removeDestination(@Nonnull Folder folder) {
		Optional<ObjectProperty<Folder>> result = destinationFolders.stream()
				.filter(prop -> folder.equals(prop.get()))
				.findFirst();
		if (result.isPresent()) {
			result.get().set(null);
			List<Folder> locations = destinationFolders.stream()
					.map(WritableObjectValue::get)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			// shift all locations to the front so we don't have locations with null after locations
			// with values
			for (int index = 0; index < destinationFolders.size(); index++) {
				if (index < locations.size())
					destinationFolders.get(index).set(locations.get(index));
				else
					destinationFolders.get(index).set(null);
			}
		}
	}

	/**
	 * Moves the source and each filled destination to the front of their histories, then writes
	 * the histories, the current destinations in slot order, the backup-name map and the option
	 * flags.
	 */
	public void saveSettings() {
		rememberInHistory(sourceHistory, sourceFolder.get());
		destinationFolders.stream().filter(prop -> prop.get() != null)
				.forEach(prop -> rememberInHistory(destinationHistory, prop.get()));

		String[] destinations = destinationFolders.stream()
				.filter(prop -> prop.get() != null)
				.map(prop -> IndexStore.toFile(prop.get()).getPath())
				.toArray(String[]::new);

		settings.putStringArray(OffloadingDialogModel.DESTINATIONS_KEY, destinations);
		settings.putStringArray(OffloadingDialogModel.SOURCE_HISTORY_KEY, sourceHistory.toArray(new String[0]));
		settings.putStringArray(OffloadingDialogModel.DESTINATION_HISTORY_KEY, destinationHistory.toArray(new String[0]));

		// persist mapping of folders and backup names so it can be restored when folder is selected
		// again
		Map<String, String> backupNames = settings.getStringMap(OffloadingDialogModel.SOURCE_FOLDER_BACKUP_NAME_MAP_KEY);
		if (sourceFolder.get() != null && backupName.get() != null)
			backupNames.put(IndexStore.toFile(sourceFolder.get()).getPath(), backupName.get());
		settings.putStringMap(OffloadingDialogModel.SOURCE_FOLDER_BACKUP_NAME_MAP_KEY, backupNames);
		settings.putBoolean(OffloadingDialogModel.CREATE_MEDIA_HASH_LIST_KEY, createMediaHashList.get());
		settings.putBoolean(OffloadingDialogModel.REPLACE_CORRUPTED_FILES_KEY, replaceCorruptedFiles.get());
		settings.putBoolean(OffloadingDialogModel.DO_NOT_SHOW_WARNING_AGAIN_KEY, doNotShowWarningAgain.get());
		settings.putBoolean(OffloadingDialogModel.EJECT_SOURCES_AFTER_COPY_KEY, ejectSourcesAfterCopy.get());
		settings.putBoolean(OffloadingDialogModel.PRE_ANALYZE_AFTER_COPY_KEY, preAnalyzeAfterCopy.get());
		settings.putBoolean(OffloadingDialogModel.IGNORE_HIDDEN_FILES_KEY, ignoreHiddenFiles.get());
		if (configurableChecksum) {
			// The checksum method is stored only when configurable, which matches loadSettings
			// reading it only in that case.
			settings.put(OffloadingDialogModel.CHECKSUM_METHOD_KEY, checksumMethod.get() != null ? checksumMethod.get().name() : null);
		}
	}

	/**
	 * Passes only the filled slots, in slot order, together with every option and the application
	 * name and version.
	 */
	public ExportOptions buildOptions() {
		return ExportOptions.builder()
				.source(sourceFolder.get())
				.destinations(destinationFolders.stream()
						.filter(prop -> prop.get() != null)
						.map(WritableObjectValue::get)
						.collect(Collectors.toList()))
				.comment(comment.get())
				.createMediaHashList(createMediaHashList.get())
				.checksumMethod(checksumMethod.get())
                .replaceCorruptedFiles(replaceCorruptedFiles.get())
                .ignoreHiddenFiles(ignoreHiddenFiles.get())
				.ejectSourcesAfterCopy(ejectSourcesAfterCopy.get())
				.preAnalyzeAfterCopy(preAnalyzeAfterCopy.get())
				.backupName(backupName.get())
				.version(getVersionText())
				.build();
	}

	LongProperty totalSizeProperty() {
		return this.totalSize;
	}

	StringProperty commentProperty() {
		return this.comment;
	}

	BooleanProperty createMediaHashListProperty() {
		return this.createMediaHashList;
	}

    BooleanProperty replaceCorruptedFilesProperty() {
        return this.replaceCorruptedFiles;
    }

    BooleanProperty ignoreHiddenFilesProperty() {
        return this.ignoreHiddenFiles;
    }

	BooleanProperty doNotShowWarningAgainProperty() {
		return this.doNotShowWarningAgain;
	}

	BooleanProperty ejectSourcesAfterCopyProperty() {
		return this.ejectSourcesAfterCopy;
	}

	BooleanProperty preAnalyzeAfterCopyProperty() {
		return this.preAnalyzeAfterCopy;
	}

	public SimpleObjectProperty<ChecksumMethod> checksumMethodProperty() {
		return this.checksumMethod;
	}

	Binding<String> statusMessageBinding() {
		return this.statusMessage;
	}

	BooleanProperty hasValidSelectionProperty() {
		return this.hasValidSelection;
	}

	ObjectProperty<Folder> sourceProperty() {
		return this.sourceFolder;
	}

	StringProperty backupNameProperty() {
		return this.backupName;
	}

	ObservableList<ObjectProperty<Folder>> destinationFoldersProperty() {
		return this.destinationFolders;
	}

	/**
	 * Recomputes the display path whenever the given slot changes.
	 */
	ObjectBinding<Path> createPathBinding(ObjectProperty<Folder> folderProperty) {
		return Bindings.createObjectBinding(() -> FileLocations.toDisplayPath(folderProperty.get()), folderProperty);
	}

	/**
	 * Returns the live list, so changes made by a caller end up in what saveSettings writes.
	 */
	List<String> getSourceHistory() {
		return sourceHistory;
	}

	List<String> getDestinationHistory() {
		return destinationHistory;
	}

	/**
	 * Returns every item from the media provider that is not marked as excluded.
	 */
	List<MediaItem> listVolumes() {
		return mediaManager.getItems().stream().filter(item -> !item.isExcluded()).collect(Collectors.toList());
	}

	Folder toFolder(File file) {
		return FileLocations.findFolder(mediaManager, file);
	}

	private String getVersionText() {
		return appInfo.getName() + " Version " + appInfo.getVersion().getNumber();
	}

	boolean isDestinationSelected(@Nonnull Folder location) {
		return destinationFolders.stream().map(WritableObjectValue::get).anyMatch(location::equals);
	}

	/**
	 * Throws a NullPointerException if the slot is empty. The name must be non-empty, and the
	 * child of that name under the slot's folder must report itself valid.
	 */
	boolean hasValidBackupName(ObjectProperty<Folder> locationProperty) {
		Preconditions.checkNotNull(locationProperty.get(), "folder cannot be null");
		return backupName.isNotEmpty().get() && locationProperty.get().child(backupName.get()).isValid();
	}

	/**
	 * Returns true when the location is not a VolumeKind, when no FileStore is found or when
	 * reading the usable space fails. Otherwise the space must be strictly greater than totalSize,
	 * so 10 GB free against a 10 GB source gives false.
	 */
	boolean hasEnoughFreeSpace(ObjectProperty<Folder> locationProperty) {
		Preconditions.checkNotNull(locationProperty.get(), "folder cannot be null");
		LocationKind kind = locationProperty.get().getKind();
		if (!(kind instanceof VolumeKind))
			return true;

		FileStore store = ((VolumeKind) kind).storeOf(locationProperty.get());
		if (store == null) {
			return true;
		}

		long usableSpace;
		try {
			usableSpace = store.getUsableSpace();
		} catch (IOException e) {
			LOG.error("Could not obtain usable space of volume. {}", LogFormatter.describe(kind), e);
			// can not be 100% sure volume has not enough free space so do not prevent usage of it
			return true;
		}
		return usableSpace > totalSize.get();
	}

	LocationIcon createSourceModel(Folder location) {
		return FileLocations.getLocationKind(mediaManager, location);
	}

	LocationIcon createDestinationModel(Folder location) {
		return FileLocations.getFolderKind(mediaManager, location);
	}

	boolean isConfigurableChecksum() {
		return configurableChecksum;
	}
}
