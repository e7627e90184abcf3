/*
 * Offers a navigator action that opens the volume settings dialog for the selected volume and,
 * once the user confirms, applies the edited settings in the background. Selection changes go
 * through onSelectionChanged. It enables the action only while the AppStore reports the volume
 * settings feature and the first selected tree node holds an available ViewVolume. On invocation
 * the dialog is built through a fresh builder and shown. A non-null VolumeSettingsConfig is
 * written to the volume's provider, after which matching registered volumes are reindexed.
 * Failures in that background work are logged and reported in an error dialog.
 */
package de.lanteno.mediatool.volumesettings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Sequence;
import de.lanteno.core.feature.AppStore;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.CodecSupport;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.ViewVolume;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import com.google.common.base.Predicate;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that opens the {@link VolumeSettingsDialog} for the selected device
 * in the navigator and applies the resulting policies once confirmed.
 */
public class VolumeSettingsAction extends SelectionBoundAction<TreePath> {
    private static Logger logger = LoggerFactory.getLogger(VolumeSettingsAction.class);

    private final AppStore featureChecker;
    private final VolumeSettingsDialogBuilderFactory dialogBuilderFactory;
    private final IndexControl providerRegistry;

    @Inject
    public VolumeSettingsAction(SwingApplication application,
                                Navigator navModel,
                                AppStore featureChecker,
                                VolumeSettingsDialogBuilderFactory dialogBuilderFactory,
                                IndexControl providerRegistry) {
        super(Resources.formatText("Actions.Ellipsify", Resources.getText("Navigator.Actions.VolumeSettings")),
            navModel.getSelectionModel(), application);
        this.featureChecker = featureChecker;
        this.dialogBuilderFactory = dialogBuilderFactory;
        this.providerRegistry = providerRegistry;

        // Sets the initial enabled state from the current selection, since no change event has
        // arrived yet.
        onSelectionChanged(null, model.selection());
    }

    @Override
    public void onSelectionChanged(Sequence<TreePath> oldSelection, Sequence<TreePath> selection) {
        updateEnabledFor(selection);
    }

    private void updateEnabledFor(Sequence<TreePath> selection) {
        // Enabled only when the feature is on and the selection is an available volume. A missing
        // AppStore disables the action.
        setEnabled(
                featureChecker != null
                && featureChecker.isFeatureEnabled(CodecSupport.VOLUME_SETTINGS)
                && isSelectionEditable(selection)
                );
    }

    /**
     * Resolves the volume view item currently selected in the navigator.
     *
     * @param currentSelection the selection model snapshot
     * @return the selected volume or {@code null} if no volume is selected
     */
    @Nullable
    private ViewVolume getSelectedVolume(Sequence<TreePath> currentSelection) {
        if (currentSelection.isEmpty()) {
            return null;
        }
        // Only currentSelection.first() is examined and other selected paths are ignored. Its last
        // component must be a DefaultMutableTreeNode, or the cast throws ClassCastException.
        TreePath path = currentSelection.first();
        Object pathComponent = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        // A node whose user object is not a ViewVolume yields null, which disables the action and
        // makes actionPerformed return early.
        if (!(pathComponent instanceof ViewVolume)) {
            return null;
        }
        return (ViewVolume) pathComponent;
    }

    /**
     * Checks if the editor can be opened for the given selection, i.e. the
     * selected volume is currently available.
     *
     * @param currentSelection the selection model snapshot
     * @return {@code true} when the selection represents an available volume
     */
    private boolean isSelectionEditable(Sequence<TreePath> currentSelection) {
        ViewVolume selectedVolume = getSelectedVolume(currentSelection);
        if (selectedVolume == null) {
            return false;
        }

        return selectedVolume.isAvailable();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The feature flag is checked again at invocation time, apart from the enabled state
        // computed by updateEnabledFor.
        if (!featureChecker.isFeatureEnabled(CodecSupport.VOLUME_SETTINGS)) {
            return;
        }

        Window window = EventWindows.getWindow(e);
        ViewVolume viewVolume = getSelectedVolume(model.selection());
        if (viewVolume == null) {
            logger.debug("No view volume selected in navigator.");
            return;
        }

        // A new builder is made per invocation, so the window and volume from one call never carry
        // over to the next; a null result leaves everything unchanged.
        VolumeSettingsConfig config = dialogBuilderFactory.createBuilder()
                .setWindow(window)
                .setVolume(viewVolume)
                .create()
                .showForResult();
        if (config == null) {
            return;
        }

        // The provider is captured before going async, so the background task works on the volume
        // chosen for the dialog even if the navigator selection changes meanwhile.
        VolumeProvider provider = viewVolume.getProvider();
        AsyncTasks.runAsync(() -> {
            logger.debug("Updating volume settings of provider {}: {}", provider.getName(), config);

            // An exception here skips the reindex entirely and goes to the exceptionally handler
            // below.
            provider.setPolicies(
                    config.getTechnicalMetadataStoragePolicy(),
                    config.getIndexPolicy(),
                    config.getHasFilesystemEvents()
            );

            // Volumes to reindex are those whose root equals this store root or that
            // FileUtils.isAncestor relates to it. For example, a volume root resolving to the same
            // directory as the store root matches by equals.
            File storeRootDir = FileUtils.fromResource(provider.getSystemRoot().getStoreLocation());
            Predicate<VolumeProvider> affectedVolumes =
                    providerToConsolidate -> {
                        File storeOfProvider = null;
                        // A RuntimeException while resolving one volume's root only excludes that
                        // volume with a warning, so the search over the other volumes continues.
                        try {
                            storeOfProvider = FileUtils.fromResource(providerToConsolidate.getVolume().getRoot());
                            return storeOfProvider.equals(storeRootDir) || FileUtils.isAncestor(storeRootDir, storeOfProvider);
                        } catch (RuntimeException e1) {
                            logger.warn("Could not check whether the provider is located on the given mount point");
                        }
                        return false;
                    };

            // Each matching volume is reindexed in its own try block; a failure is logged and the
            // remaining volumes are still processed.
            providerRegistry.findVolumes(affectedVolumes).forEach(providerToReIndex -> {
                try {
                    providerToReIndex.reindex();
                    logger.trace("Successfully consolidated volume settings of provider {}: {}",
                            providerToReIndex, config);
                } catch (Exception e1) {
                    logger.warn("Error consolidating volume provider settings for provider {}",
                            providerToReIndex, e1);
                }
            });

            return provider;
        }).exceptionally((ex) -> {
            // Reached when setPolicies, the store lookup or findVolumes throws. The error is
            // logged with the config and shown in a message dialog parented to the invoking
            // window.
            logger.error("Could not update volume settings of provider {}. {}", provider.getName(), config, ex);
            OptionDialog.showMessageTitled(
                   window,
                   Resources.getText("VolumeSettingsDialog.Error.UpdateSettings.Message"),
                   Resources.getText("VolumeSettingsDialog.Error.UpdateSettings.Title"),
                   2);
            return null;
        });
    }

    /**
     * Adapts the untyped listener callback to the typed onSelectionChanged.
     */
    @Override
    public void changed(Object oldSelection, Object newSelection) {
        // Unchecked casts: the selection model must deliver Sequence<TreePath> values.
        onSelectionChanged((Sequence<TreePath>)oldSelection, (Sequence<TreePath>)newSelection);
    }

}
