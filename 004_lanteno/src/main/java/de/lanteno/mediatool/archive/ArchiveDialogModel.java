/*
 * Holds the state behind the archive dialog: the available plans, the chosen plan, the metadata
 * option, a loading state and the total size of what will be archived. The constructor seeds and
 * reads preferences, creates an HTML description that recomputes whenever totalSize changes, and
 * starts a SizeComputer that writes its result into totalSize when done. activate sets the state
 * to LOADING and starts a PlanLoader. The dialog calls savePreferences on OK and
 * createArchiveRequest when it builds its result.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.archive.ArchivePlan;
import de.lanteno.media.components.archive.ArchiveRequest;
import de.lanteno.media.components.archive.ArchiveService;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.model.ByteUnit;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.mediatool.Resources;
import de.lanteno.view.ViewModel;
import de.lanteno.swing.plaf.dark.UI;

import java.io.File;
import java.util.List;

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

public class ArchiveDialogModel implements ViewModel {

    static final Logger logger = LoggerFactory.getLogger(ArchiveDialogModel.class);

    /**
     * Settings namespace for this dialog; the plan id and the metadata option are kept under it.
     */
    private static final String PREFS_NODE = "sendToArchiwareP5Dialog";

    private static final String PLAN_ID_KEY = "selectedArchivePlanId";
    private static final String META_DATA_KEY = "addDescriptiveMetaData";

    final ArchiveService context;
    final DataStore preferences;
    final List<RegularFile> items;
    final Folder source;
    final ObservableList<ArchivePlan> archivePlans = de.lanteno.fx.ObservableLists.create();
    final ObjectProperty<ArchivePlan> selectedPlan = new SimpleObjectProperty<>();
    final ObjectProperty<LoadingState> state = new SimpleObjectProperty<>();
    /**
     * Starts true; loadMetaDataOption then overwrites it from settings.
     */
    private final BooleanProperty addMetaData = new SimpleBooleanProperty(true);

    private final StringBinding description;
    final LongProperty totalSize = new SimpleLongProperty(0L);

    /**
     * The current size worker. restartSizeWorker replaces it, buildDescription reads it, and each
     * ArchiveRequest receives it.
     */
    private SwingWorker<Long, Void> sizeWorker;

    @Inject
    public ArchiveDialogModel(ArchiveService context, CustomConfigLoader store, List<RegularFile> items, Folder source) {
        this.context = context;
        this.preferences = store.getSettings();
        this.items = items;
        this.source = source;

        // Seeding runs before the read, so the namespace holds an entry for META_DATA_KEY when
        // loadMetaDataOption reads it. The size worker starts last, and the description must not
        // be evaluated before then because buildDescription dereferences the worker.
        loadPreferences();
        loadMetaDataOption();
        description = Bindings.createStringBinding(() -> UI.toHtml(buildDescription()), totalSize);
        this.restartSizeWorker();
    }

    @Override
    public void activate() {
        startSizeComputation();
    }

    @Override
    public void deactivate() {
        // unused
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    private void loadPreferences() {
        DataStore prefs = preferences.namespace(PREFS_NODE);
        prefs.putTransientInt(PLAN_ID_KEY, 0);
        prefs.putTransientBoolean(META_DATA_KEY, addMetaData.get());
    }

    void savePreferences() {
        DataStore prefs = preferences.namespace(PREFS_NODE);
        ArchivePlan selected = selectedPlan.get();
        // Without a selection, the previously stored plan id is kept; the metadata flag is always
        // written.
        if (selected != null) {
            prefs.put(PLAN_ID_KEY, (Object) selected.getId());
        }
        prefs.putBoolean(META_DATA_KEY, addMetaData.get());
    }

    private void loadMetaDataOption() {
        DataStore prefs = preferences.namespace(PREFS_NODE);
        addMetaData.setValue(prefs.getBoolean(META_DATA_KEY));
    }

    private void startSizeComputation() {
        state.setValue(LoadingState.LOADING);
        new PlanLoader(this).execute();
    }

    private String buildDescription() {
        DataStore p = preferences.namespace("archiware");
        String server = p.getString("serverAddress");
        // passed to the message as a number
        int isDone = sizeWorker.isDone() ? 1 : 0;
        // The unit is chosen from the total; the converted value is formatted with the argument 3
        // and followed by the unit symbol.
        ByteUnit unit = ByteUnit.forSize(totalSize.get());
        String size = de.lanteno.text.Numbers.format(unit.convert(totalSize.get()), 3) + " " + unit.getSymbol();
        // A source folder produces the message with the folder's name; otherwise the message gets
        // the item count.
        if (source != null) {
            File folder = de.lanteno.model.index.IndexStore.getFolder(source);
            return Resources.formatText("ArchiveDialog.Messages.Description.Folder", folder.getName(), isDone, size, server);
        }
        return Resources.formatText("ArchiveDialog.Messages.Description.Items", items.size(), isDone, size, server);
    }

    ArchiveRequest createArchiveRequest() {
        return new ArchiveRequest(selectedPlan.get(), addMetaData.get(), sizeWorker, hasSource());
    }

    ObservableList<ArchivePlan> getArchivePlans() {
        return this.archivePlans;
    }

    ObjectProperty<ArchivePlan> selectedPlanProperty() {
        return this.selectedPlan;
    }

    ObjectProperty<LoadingState> stateProperty() {
        return this.state;
    }

    BooleanProperty addMetaDataProperty() {
        return this.addMetaData;
    }

    boolean hasSource() {
        return source != null;
    }

    private void restartSizeWorker() {
        // An unfinished worker is cancelled with interruption before it is replaced, so only the
        // newest computation is kept running from here.
        if (sizeWorker != null && !sizeWorker.isDone()) {
            sizeWorker.cancel(true);
        }
        sizeWorker = new SizeComputer(this);
        sizeWorker.execute();
    }

    StringBinding descriptionBinding() {
        return this.description;
    }

}
