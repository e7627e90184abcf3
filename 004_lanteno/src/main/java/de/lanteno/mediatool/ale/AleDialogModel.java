/*
 * Backs the ALE export dialog. It loads the saved export choices into an AleDialogState. When the
 * clip analysis completes, it preselects a frame rate that fits the selection and sets ready. A
 * warning string is derived from the analysed frame rates and the chosen one. The dialog reads the
 * state, ready and warning, and calls saveSettings to persist the state again.
 */
package de.lanteno.mediatool.ale;

import com.google.common.collect.Sets;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AleDialogModel {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final AleDialogState state = new AleDialogState();
    private final AleSettings settings;
    private final SimpleBooleanProperty ready = new SimpleBooleanProperty();
    private final StringBinding warning;

    @Inject
    public AleDialogModel(CustomConfigLoader environment,
                          CompletableFuture<Map<RegularFile, ClipFormat>> analysis) {
        // Settings live in their own namespace, named by AleSettings.DIALOG_NAME. The AleSettings
        // constructor seeds defaults there, so loadSettings can read every key.
        DataStore preferenceStore = environment.getSettings().namespace(AleSettings.DIALOG_NAME);
        settings = new AleSettings(preferenceStore);
        // This must run after settings is assigned. It fills the state before the analysis
        // callback compares the state's frame rate with the analysed ones.
        loadSettings();

        // The set stays empty until the analysis delivers. The warning treats an empty set as
        // "nothing to warn about".
        HashSet<FrameRatePreset> frameRates = Sets.newHashSet();

        // thenAccept runs this when the future completes, or at once on the constructing thread if
        // it has already completed.
        analysis.thenAccept(formats -> {
            frameRates.addAll(formats.values().stream()
                    .map(ClipFormat::getFrameRate)
                    .collect(Collectors.toSet()));

            // Example: analysed presets PAL, PAL, FILM count 2 and 1, so PAL is chosen. On a tie,
            // the winner depends on the unspecified order of the grouping map.
            if (!frameRates.contains(state.getFrameRate().get())) {
                // preselect the frame rate that occurs most often in the selection
                formats.values().stream()
                        .map(ClipFormat::getFrameRate)
                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                        .entrySet().stream().max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey).ifPresent(
                        preset -> state.getFrameRate().setValue(preset)
                );
            }

            // ready is set last, after any preselection, and its change makes the warning binding
            // recompute.
            ready.setValue(true);
        });

        // frameRates is a plain set that nothing observes. Listing ready as a dependency makes the
        // string recompute once the analysis has filled it, and again whenever the chosen frame
        // rate changes.
        warning = Bindings.createStringBinding(() -> {
            if(!frameRates.isEmpty()) {
                boolean selectedInSelection = frameRates.contains(state.getFrameRate().get());
                // Mapping does not merge entries, so the count equals the number of presets in the
                // set. Example: PAL and PAL_I share one rate but count 2, which still triggers the
                // warning.
                boolean singleSelection = frameRates.stream().map(FrameRatePreset::getRate).count() == 1;
                if (!selectedInSelection || !singleSelection) {
                    if(!selectedInSelection)     {
                        log.debug("Selected frame rate not supported by selection.");
                    }

                    if(!singleSelection) {
                        log.debug("Inhomogeneous selection used for export.");
                    }

                    return Resources.getString("ExportALEDialog.Warning.InhomogeneousSelection");
                }
            }
            return "";
        }, ready, state.getFrameRate());
    }

    private void loadSettings() {
        ExportSettings storedSettings = settings.createSettings();
        state.apply(storedSettings);
    }

    /**
     * Writes the current state to the store. currentSettings below builds the same object without
     * persisting it.
     */
    void saveSettings() {
        ExportSettings storedSettings = state.toSettings();
        settings.saveSettings(storedSettings);
    }

    AleDialogState getState() {
        return state;
    }

    public SimpleBooleanProperty getReady() {
        return ready;
    }

    public StringBinding getWarning() {
        return warning;
    }

    ExportSettings currentSettings() {
        return state.toSettings();
    }
}
