/*
 * Holds the state behind the archive dialog: a selection that is either a list of files or one
 * folder, the loaded plans, the selected plan, the metadata flag, the load state and the total
 * size. The constructor seeds and reads persisted dialog settings, builds a description binding
 * that recomputes when totalSize changes, and starts a background size calculation. start then
 * launches the plan loader. ArchivePlanLoader and ArchiveSizeCalculator write into the
 * package-private fields directly. createArchiveRequest packages the user's choices, the size
 * worker and the folder flag as the dialog result.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.datastore.DataStore;
import de.lanteno.d.ObservableLists;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.math.MathUtil;
import de.lanteno.media.components.archiware.ArchivePlan;
import de.lanteno.media.components.archiware.ArchiveRequest;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.ui.ComponentLifecycle;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveViewModel implements ComponentLifecycle {

    final static Logger log = LoggerFactory.getLogger(ArchiveViewModel.class);
    /**
     * These literals must match the namespace and key strings used in ArchivePlanLoader.
     */
    private static final String dialogSettingsKey = "sendToArchiwareP5Dialog";
    private static final String planIdKey = "selectedArchivePlanId";
    private static final String addMetaDataKey = "addDescriptiveMetaData";
    final Archiver service;
    final DataStore settings;
    final List<RegularFile> items;
    /**
     * Non-null means a folder selection; null means the items list is used.
     */
    final Folder options;
    final ObservableList<ArchivePlan> plans = ObservableLists.observableList();
    final ObjectProperty<ArchivePlan> selectedPlan = new SimpleObjectProperty<>();
    final ObjectProperty<ArchiveLoadState> state = new SimpleObjectProperty<>();
    /**
     * Defaults to true until loadSettings overwrites it from the stored settings.
     */
    private final BooleanProperty addMetaData = new SimpleBooleanProperty(true);
    private final StringBinding description;
    final LongProperty totalSize = new SimpleLongProperty(0L);
    private SwingWorker<Long, Void> sizeWorker;

    @Inject
    public ArchiveViewModel(Archiver archiver, CustomConfigLoader taskStateConfig, List<RegularFile> items, Folder options) {
        this.service = archiver;
        this.settings = taskStateConfig.getSettings();
        this.items = items;
        this.options = options;

        // initDialogSettings runs first, so the transient defaults are registered before
        // loadSettings reads them. The metadata default is taken from addMetaData while it still
        // holds true.
        initDialogSettings();
        loadSettings();

        // Recomputed whenever totalSize changes, which happens once the size worker finishes;
        // until then the text shows a size of 0.
        this.description = Bindings.createStringBinding(new Callable<String>() {
            @Override
            public String call() {
                return UI.toLinkedHtml(buildDescription());
            }
        }, totalSize);

        // buildDescription dereferences sizeWorker, which is only assigned here, so the
        // description can be read safely only once construction has finished.
        startSizeCalculation();
    }

    @Override
    public void start() {
        startLoading();
    }

    @Override
    public void stop() {
        // nothing
    }

    @Override
    public void refresh() {
        // Refreshing is not supported; any call throws.
        throw new UnsupportedOperationException();
    }

    private void initDialogSettings() {
        DataStore dialogSettings = settings.namespace(dialogSettingsKey);
        dialogSettings.putTransientInt(planIdKey, 0);
        dialogSettings.putTransientBoolean(addMetaDataKey, addMetaData.get());
    }

    void saveSettings() {
        DataStore dialogSettings = settings.namespace(dialogSettingsKey);

        ArchivePlan plan = selectedPlan.get();
        // With no plan selected, the previously stored plan name is left in place.
        if (plan != null) {
            dialogSettings.putObject(planIdKey, plan.getName());
        }

        dialogSettings.putBoolean(addMetaDataKey, addMetaData.get());
    }

    private void loadSettings() {
        DataStore dialogSettings = settings.namespace(dialogSettingsKey);

        addMetaData.setValue(dialogSettings.getBoolean(addMetaDataKey));
    }

    private void startLoading() {
        state.setValue(ArchiveLoadState.LOADING);
        new ArchivePlanLoader(this).execute();
    }

    private String buildDescription() {
        String serverAddress = settings.namespace("archiware").getString("serverAddress");
        // Passed to the message as 0 while the size is still being computed and as 1 once the
        // worker is done.
        int sizeDone = sizeWorker.isDone() ? 1 : 0;

        // ByteUnit picks the unit for the byte count, and the converted value goes through
        // MathUtil.roundTo with 3 before the unit symbol is appended.
        ByteUnit unit = ByteUnit.of(totalSize.get());
        String size = MathUtil.roundTo(unit.convert(totalSize.get()), 3) + " " + unit.symbol();

        if (options != null) {
            File folder = FileUtils.fromResource(options);
            return Resources.formatText("ArchiveDialog.Messages.Description.Folder", folder.getName(), sizeDone, size, serverAddress);
        } else {
            return Resources.formatText("ArchiveDialog.Messages.Description.Items", items.size(), sizeDone, size, serverAddress);
        }
    }

    ArchiveRequest createArchiveRequest() {
        // Passes the size worker itself rather than the current total, together with the folder
        // flag.
        return new ArchiveRequest(selectedPlan.get(), addMetaData.get(), sizeWorker, hasFolderSelection());
    }

    ObservableList<ArchivePlan> getPlans() {
        return plans;
    }

    ObjectProperty<ArchivePlan> selectedPlanProperty() {
        return selectedPlan;
    }

    ObjectProperty<ArchiveLoadState> stateProperty() {
        return state;
    }

    BooleanProperty addMetaDataProperty() {
        return addMetaData;
    }

    boolean hasFolderSelection() {
        return options != null;
    }

    private void startSizeCalculation() {
        // A previous worker that is still running is cancelled before it is replaced; on the first
        // call sizeWorker is null.
        if (this.sizeWorker != null && !this.sizeWorker.isDone()) {
            this.sizeWorker.cancel(true);
        }

        this.sizeWorker = new ArchiveSizeCalculator(this);
        this.sizeWorker.execute();
    }

    StringBinding descriptionBinding() {
        return this.description;
    }
}
