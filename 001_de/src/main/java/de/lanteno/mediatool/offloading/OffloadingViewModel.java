/*
 * Holds the state of an offloading dialog as JavaFX properties: a source folder, a fixed number of
 * destination slots, a backup name, notes and option flags. On construction it seeds and loads
 * stored settings and builds a status binding that checks the selection in a set order and updates
 * statusReady. It also listens to the source, so each change restarts a FolderSizeWorker and fills
 * in the backup name. persist writes histories, destinations, the per-source backup name and flags
 * back to the settings namespace. buildJob turns the current state into OffloadingSettings,
 * handing over the size worker as the total-size future.
 */
package de.lanteno.mediatool.offloading;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Folder;
import de.lanteno.content.ByteUnit;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.logging.LogFormatter;
import de.lanteno.math.MathUtil;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.hashlist.OffloadingSettings;
import de.lanteno.media.components.index.DisplayNames;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.util.PathUtils;
import de.lanteno.swing.plaf.dark.UI;

import java.io.File;
import java.io.IOException;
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WritableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingViewModel {

    static final Logger LOG = LoggerFactory.getLogger(OffloadingViewModel.class);

    /**
     * Histories keep at most this many paths, newest first.
     */
    private static final int MAX_HISTORY_SIZE = 3;
    private static final String CREATE_MEDIA_HASH_LIST = "createMediaHashList";
    private static final String DESTINATIONS = "destinations";
    private static final String DESTINATION_HISTORY = "destinationHistory";
    private static final String DO_NOT_SHOW_WARNING_AGAIN = "doNotShowWarningAgain";
    private static final String EJECT_SOURCES_AFTER_COPY = "ejectSourcesAfterCopy";
    private static final String PRE_ANALYZE_AFTER_COPY = "preAnalyzeAfterCopy";
    private static final String REPLACE_CORRUPTED_FILES = "replaceCorruptedFiles";
    private static final String SOURCE_FOLDER_BACKUP_NAME_MAP = "sourceFolderBackupNameMap";
    private static final String SOURCE_HISTORY = "sourceHistory";
    private static final String SETTINGS_NAMESPACE = "offloadingDialog";
    /**
     * Number of destination slots: 4 when the multi-destination feature is enabled, otherwise 1.
     * Being static, it is assigned again by each constructor call.
     */
    private static Integer destinationCount;
    private final MountPointRegistry mediaManager;
    private final DataStore settings;
    private final SwingApplication appInfo;
    private final Path homeDirectory;
    /**
     * Package-visible so FolderSizeWorker can read it when logging a failure.
     */
    ObjectProperty<Folder> source = new SimpleObjectProperty<>();
    // The extractor makes list listeners fire when a destination property changes its value
    private ObservableList<ObjectProperty<Folder>> destinations = FXCollections.observableArrayList(p -> new Observable[]{p});
    /**
     * Must be non-empty before the status is ready; filled by the source listener and stored per
     * source path by persist.
     */
    private StringProperty backupName = new SimpleStringProperty("");
    private Binding<String> statusBinding;
    /**
     * Set only inside the status binding's computation, so it reflects the last time that binding
     * was evaluated.
     */
    private BooleanProperty statusReady = new SimpleBooleanProperty();
    /**
     * Written by FolderSizeWorker.done on the Event Dispatch Thread. It starts at 0 and keeps the
     * previous folder's size until a new count finishes.
     */
    LongProperty totalSize = new SimpleLongProperty(0);
    private StringProperty notes = new SimpleStringProperty("");
    private List<String> sourceHistory = new ArrayList<>();
    private List<String> destinationHistory = new ArrayList<>();
    private BooleanProperty createHashList = new SimpleBooleanProperty(true);
    private BooleanProperty replaceCorruptedFiles = new SimpleBooleanProperty(false);
    private BooleanProperty doNotShowWarningAgain = new SimpleBooleanProperty(false);
    private BooleanProperty ejectSourcesAfterCopy = new SimpleBooleanProperty(false);
    private BooleanProperty preAnalyzeAfterCopy = new SimpleBooleanProperty(false);
    /**
     * The worker for the current source. Each source change cancels the old one and replaces it,
     * and the status binding reads it to tell whether the size is final.
     */
    private SwingWorker<Long, Void> sizeWorker;

    @Inject
    public OffloadingViewModel(final Folder initialSource, MountPointRegistry mediaManager, CustomConfigLoader configLoader, AppStore featureFlags, SwingApplication appInfo) {
        this.mediaManager = mediaManager;
        destinationCount = featureFlags.isEnabled(AddonFeature.MULTI_DESTINATION_OFFLOADING) ? 4 : 1;
        settings = configLoader.getSettings().namespace("offloadingDialog");
        this.appInfo = appInfo;

        // Fills destinations with empty slots up to destinationCount. The code here never adds or
        // removes slots afterwards, only their values change, so addDestination and
        // removeDestination work within this fixed size.
        while (destinations.size() < destinationCount) {
            SimpleObjectProperty<Folder> folderSimpleObjectProperty = new SimpleObjectProperty<>();
            destinations.add(folderSimpleObjectProperty);
        }

        // saveSettings must run first: it puts a transient value under every key that loadSettings
        // then reads.
        saveSettings();
        loadSettings();

        // Recomputes when source, totalSize, backupName or the destination list changes, including
        // any slot's value through the extractor. It clears statusReady first and sets it only in
        // the last branch. Checks run in order: no destination, no source, a destination equal to
        // the source, a destination inside the source, empty backup name.
        statusBinding = Bindings.createStringBinding(() -> {

            String statusText;

            statusReady.set(false);
            if (destinations.stream().allMatch(p -> p.get() == null)) {
                statusText = Resources.getText("OffloadingDialog.StatusMessage.SelectDestination");
            } else if (source.get() == null) {
                statusText = Resources.getText("OffloadingDialog.StatusMessage.SelectSource");
            } else if (destinations.stream().anyMatch(p -> source.get().equals(p.get()))) {
                statusText = Resources.getText("OffloadingDialog.StatusMessage.DestinationIsSource");
            } else if (isDestinationInsideSource()) {
                statusText = Resources.getText("OffloadingDialog.StatusMessage.DestinationIsDescendant");
            } else if (Strings.isNullOrEmpty(backupName.get())) {
                statusText = Resources.getText("OffloadingDialog.StatusMessage.BackupNameRequired");
            } else {
                // sizeWorker is not a dependency, but the worker's done writes totalSize, which
                // triggers a recompute when the value changes.
                final boolean size_ready = sizeWorker != null && sizeWorker.isDone();
                final ByteUnit preferredUnit = ByteUnit.forSize(totalSize.get());
                final String formattedSize = MathUtil.roundTo(preferredUnit.convert(totalSize.get()), 3) + " " + preferredUnit.getSymbol();
                // Only slot 0 is named. The count after it is the number of further filled slots,
                // e.g. three filled slots give 2.
                statusText = Resources.formatText("OffloadingDialog.StatusMessage.SourceAndDestinationSelected",
                        PathUtils.statusText(mediaManager, source.get()),
                        size_ready ? 1 : 0,
                        formattedSize,
                        PathUtils.statusText(mediaManager, destinations.get(0).get()),
                        destinationsProperty().stream().filter(p -> p.get() != null).count() - 1,
                        size_ready ? 1 : 0
                );
                statusReady.set(true);
            }

            return UI.toLinkedHtml(statusText);

        }, source, destinations, totalSize, backupName);

        // Registered before initialSource is applied below, so setting it also starts a count and
        // sets the backup name.
        source.addListener((ChangeListener<Folder>) (o, oldValue, newValue) -> startSizeCalculation(newValue));

        source.addListener((ChangeListener<Folder>) (observable, oldValue, newValue) -> {
            // Looks up the backup name stored for this source path. With no stored name, or an
            // empty one, the display name of the source file is used, and a null source gives an
            // empty name.
            final String mappedName = source.get() != null ? this.settings.getStringMap(SOURCE_FOLDER_BACKUP_NAME_MAP).get(FileUtils.fromResource(source.get()).getPath()) : "";
            backupName.setValue(Strings.isNullOrEmpty(mappedName) && this.source.get() != null ? DisplayNames.displayNameOf(new File(this.source.get().toUri())) : mappedName);
        });

        if (initialSource != null) {
            this.source.setValue(initialSource);
        }

        homeDirectory = Paths.get(System.getProperty("user.home"));
    }

    /**
     * Moves the folder's path to the front, removing any earlier copy, then trims to
     * MAX_HISTORY_SIZE. E.g. [a, b, c] plus b gives [b, a, c]; then plus d gives [d, b, a, c],
     * trimmed to [d, b, a].
     */
    private static void addToHistory(List<String> history, Folder folder) {
        final String path = FileUtils.fromResource(folder).getPath();
        history.remove(path);
        history.add(0, path);
        while (history.size() > MAX_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
    }

    /**
     * Returns true as soon as any filled destination has the source as an ancestor per
     * FileUtils.isAncestor. A slot whose check throws is logged and counted as not inside.
     */
    private boolean isDestinationInsideSource() {

        if (source.get() == null) {
            return false;
        }

        for (ObjectProperty<Folder> destinationObjectProperty : destinations) {
            if (destinationObjectProperty.get() == null) {
                continue;
            }
            try {
                if (FileUtils.isAncestor(FileUtils.fromResource(source.get()), FileUtils.fromResource(destinationObjectProperty.get()))) {
                    return true;
                }
            } catch (Exception e) {
                LOG.warn("Error checking if destination {} is descendant of source {}", LogFormatter.describe((Object) destinationObjectProperty.get()), LogFormatter.describe(source));
            }
        }
        return false;
    }

    /**
     * Cancels a worker still running so FolderSizeWorker.done drops its result, then starts a new
     * one. sizeWorker then always points at the latest worker.
     */
    private void startSizeCalculation(Folder source) {

        if (sizeWorker != null && !sizeWorker.isDone()) {
            sizeWorker.cancel(true);
        }

        sizeWorker = new FolderSizeWorker(this, source);
        sizeWorker.execute();
    }

    /**
     * Writes empty source history, destinations, destination history and backup-name map, plus
     * each flag's current value. At this point each flag holds its field initializer: hash list
     * true, the rest false.
     */
    private void saveSettings() {

        settings.putTransientStringArray(SOURCE_HISTORY, new String[]{});
        settings.putTransientStringArray(DESTINATIONS, new String[]{});
        settings.putTransientStringArray(DESTINATION_HISTORY, new String[]{});
        settings.putTransientStringMap(SOURCE_FOLDER_BACKUP_NAME_MAP, Maps.newHashMap());
        settings.putTransientBoolean(CREATE_MEDIA_HASH_LIST, createHashList.get());
        settings.putTransientBoolean(REPLACE_CORRUPTED_FILES, replaceCorruptedFiles.get());
        settings.putTransientBoolean(EJECT_SOURCES_AFTER_COPY, ejectSourcesAfterCopy.get());
        settings.putTransientBoolean(DO_NOT_SHOW_WARNING_AGAIN, doNotShowWarningAgain.get());
        settings.putTransientBoolean(PRE_ANALYZE_AFTER_COPY, preAnalyzeAfterCopy.get());
    }

    /**
     * Histories are appended to, not replaced, so this relies on the lists starting empty as they
     * do in the constructor. Destination slots are then filled from the stored paths.
     */
    private void loadSettings() {

        Collections.addAll(sourceHistory, settings.getStringArray(SOURCE_HISTORY));
        Collections.addAll(destinationHistory, settings.getStringArray(DESTINATION_HISTORY));
        restoreDestinations();
        createHashList.setValue(settings.getBoolean(CREATE_MEDIA_HASH_LIST));
        replaceCorruptedFiles.setValue(settings.getBoolean(REPLACE_CORRUPTED_FILES));
        doNotShowWarningAgain.setValue(settings.getBoolean(DO_NOT_SHOW_WARNING_AGAIN));
        ejectSourcesAfterCopy.setValue(settings.getBoolean(EJECT_SOURCES_AFTER_COPY));
        preAnalyzeAfterCopy.setValue(settings.getBoolean(PRE_ANALYZE_AFTER_COPY));
    }

    /**
     * Stored paths that no longer exist on disk are skipped. The rest are resolved to folders and
     * offered to addDestination, which drops duplicates and paths beyond the slot count.
     */
    private void restoreDestinations() {

        for (String destination : Lists.newArrayList(settings.getStringArray(DESTINATIONS))) {
            final File destFolder = new File(destination);
            if (!destFolder.exists()) {
                continue;
            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                addDestination(toFolder(destFolder));
            } catch (IOException e) {
                LOG.warn("Unable to create destination folder from history {}", LogFormatter.describe((Object) destFolder));
            }
        }
    }

    /**
     * Puts the folder in the first empty slot. It returns false without change when the folder is
     * already in a slot or every slot is full; e.g. with one slot, only the first stored
     * destination is restored.
     */
    private boolean addDestination(@Nonnull Folder folder) {

        if (destinations.stream().anyMatch(p -> folder.equals(p.get()))) {
            return false;
        }

        for (ObjectProperty<Folder> destinationItemProperty : destinations) {
            if (destinationItemProperty.get() == null) {
                destinationItemProperty.set(folder);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the first slot holding the folder, then shifts the remaining folders forward in order
     * and empties the tail. This keeps filled slots contiguous from index 0, which the status text
     * reads. E.g. [A, B, C, empty] minus B gives [A, C, empty, empty]. Nothing changes when the
     * folder is absent.
     */
    void removeDestination(@Nonnull Folder folder) {

        final Optional<ObjectProperty<Folder>> first = destinations.stream().filter(p -> folder.equals(p.get())).findFirst();

        if (first.isPresent()) {
            first.get().set(null);
            final List<Folder> remappedItems = destinations.stream().map(WritableObjectValue::get).filter(Objects::nonNull).collect(Collectors.toList());

            for (int i = 0; i < destinations.size(); i++) {
                if (i < remappedItems.size()) {
                    destinations.get(i).set(remappedItems.get(i));
                } else {
                    destinations.get(i).set(null);
                }
            }
        }
    }

    /**
     * Destinations enter the history in slot order, so the last filled slot ends up first. Stored
     * destinations keep slot order without gaps. The current source's backup name is merged into
     * the stored map, so names for other sources are kept. Values go through the put methods, not
     * the transient ones used by saveSettings.
     */
    public void persist() {

        addToHistory(sourceHistory, source.get());

        destinations.stream().filter(p -> p.get() != null).forEach(d -> addToHistory(destinationHistory, d.get()));
        String[] destinationsArray = this.destinations.stream().filter(p -> p.get() != null)
                .map(p -> FileUtils.fromResource(p.get()).getPath())
                .toArray(String[]::new);

        settings.putStringArray(DESTINATIONS, destinationsArray);
        settings.putStringArray(SOURCE_HISTORY, sourceHistory.toArray(new String[0]));
        settings.putStringArray(DESTINATION_HISTORY, destinationHistory.toArray(new String[0]));
        final Map<String, String> backupNamesMap = settings.getStringMap(SOURCE_FOLDER_BACKUP_NAME_MAP);

        if (this.source.get() != null && backupName.get() != null) {
            backupNamesMap.put(FileUtils.fromResource(this.source.get()).getPath(), backupName.get());
        }

        settings.putStringMap(SOURCE_FOLDER_BACKUP_NAME_MAP, backupNamesMap);
        settings.putBoolean(CREATE_MEDIA_HASH_LIST, createHashList.get());
        settings.putBoolean(REPLACE_CORRUPTED_FILES, replaceCorruptedFiles.get());
        settings.putBoolean(DO_NOT_SHOW_WARNING_AGAIN, doNotShowWarningAgain.get());
        settings.putBoolean(EJECT_SOURCES_AFTER_COPY, ejectSourcesAfterCopy.get());
        settings.putBoolean(PRE_ANALYZE_AFTER_COPY, preAnalyzeAfterCopy.get());
    }

    /**
     * Uses the filled destinations in slot order. It passes sizeWorker, a Future, as the
     * total-size future even if the count has not finished.
     */
    public OffloadingSettings buildJob() {
        return OffloadingSettings.builder()
                .setSource(source.get())
                .setDestinations(destinations.stream().filter(p -> p.get() != null).map(WritableObjectValue::get).collect(Collectors.toList()))
                .setLogInfo(notes.get())
                .setCreateMediaHashList(createHashList.get())
                .setReplaceCorruptedFiles(replaceCorruptedFiles.get())
                .setEjectSourcesAfterCopy(ejectSourcesAfterCopy.get())
                .setPreAnalyzeAfterCopy(preAnalyzeAfterCopy.get())
                .setTotalSizeFuture(sizeWorker)
                .setSourceName(backupName.get())
                .setAppInfo(productVersion())
                .build();
    }

    StringProperty notesProperty() {
        return notes;
    }

    BooleanProperty createHashListProperty() {
        return createHashList;
    }

    BooleanProperty replaceCorruptedFilesProperty() {
        return replaceCorruptedFiles;
    }

    BooleanProperty doNotShowWarningAgainProperty() {
        return doNotShowWarningAgain;
    }

    BooleanProperty ejectSourcesAfterCopyProperty() {
        return ejectSourcesAfterCopy;
    }

    BooleanProperty preAnalyzeAfterCopyProperty() {
        return preAnalyzeAfterCopy;
    }

    Binding<String> statusBinding() {
        return statusBinding;
    }

    BooleanProperty statusReadyProperty() {
        return statusReady;
    }

    ObjectProperty<Folder> sourceProperty() {
        return source;
    }

    StringProperty backupNameProperty() {
        return backupName;
    }

    ObservableList<ObjectProperty<Folder>> destinationsProperty() {
        return destinations;
    }

    /**
     * Recomputes the relative path each time the given folder property changes.
     */
    ObjectBinding<Path> createPathBinding(ObjectProperty<Folder> folder) {
        return Bindings.createObjectBinding(() -> PathUtils.relativePath(folder.get()), folder);
    }

    List<String> getSourceHistory() {
        return sourceHistory;
    }

    List<String> getDestinationHistory() {
        return destinationHistory;
    }


    /**
     * Offers only ejectable mount points that are not network mounts.
     */
    List<MountPoint> listMediaItems() {
        return mediaManager.getMountPoints().stream()
                .filter(m -> m.isEjectable() && !m.isNetwork())
                .collect(Collectors.toList());
    }

    Folder toFolder(File file) {
        return PathUtils.resolveFolder(mediaManager, file);
    }

    /**
     * Joins the application name, the word Version and the short string of the object createWindow
     * returns.
     */
    private String productVersion() {
        return appInfo.getAppName() + " Version " + appInfo.createWindow().toShortString();
    }

    /**
     * True when any slot holds a folder equal to the given one.
     */
    boolean containsDestination(@Nonnull Folder folder) {
        return destinations.stream().map(WritableObjectValue::get).anyMatch(folder::equals);
    }
}
