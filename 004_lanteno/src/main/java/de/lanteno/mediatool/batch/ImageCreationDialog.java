/*
 * Abstract base dialog that collects an output destination and image settings for a list of source
 * items. The constructor uses the navigator's current selection to set the naming model's base
 * folder. It also loads the last used still export settings and builds ImageSaveControls from
 * them. buildContent then lays out the file naming form above those controls. The naming model's
 * EXTENSION variable is bound to a string property that follows the format combo, so generated
 * file names track the chosen format. On OK the naming settings are saved before the base dialog's
 * OK handling runs.
 */
package de.lanteno.mediatool.batch;

import com.google.common.base.Preconditions;

import de.lanteno.datastore.DataStore;
import de.lanteno.app.workbench.ActionRegistry;
import de.lanteno.app.workbench.MediaSelection;
import de.lanteno.base.Checks;
import de.lanteno.content.Folder;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.FileNamingSettings;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export.ResolutionSelection;
import de.lanteno.mediatool.export.StillExportSettingsStore;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.mediatool.filenaming.FileNamingForm;
import de.lanteno.mediatool.filenaming.FileNamingModel;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.navigator.NavigatorSelections;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.mediatool.variables.StandardVariables;
import de.lanteno.swing.LayoutConstraintsFactory;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialogs.ValidationGroup;

import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageCreationDialog extends ButtonDialog<Void>{

    public final Logger log = LoggerFactory.getLogger(getClass().getName());
    public final ActionRegistry context;
    private final FileNamingPresenterProvider panelFactory;
    /**
     * Settings store taken from the config loader; FileNamingSettings.save writes into it on OK.
     */
    private DataStore exportProperties;
    protected final ImageSaveControls controls;
    /**
     * Naming model shared with the form built in buildContent; subclasses and workers read it to
     * resolve output file names.
     */
    public final FileNamingModel contentFilter;
    protected final Set<ItemKind> requiredFeatures;
    public List<SourceItem> sourceItems;
    /**
     * Holds the first file extension of the selected format; it is bound to the EXTENSION
     * variable, and updateTitle keeps it current.
     */
    private final SimpleStringProperty titleProperty;

    public ImageCreationDialog(ActionRegistry context, Window owner, String frameTitle, String okButtonText,
                               CustomConfigLoader exportProperties, FileNamingPresenterProvider presenterProvider,
                               Set<ItemKind> contentFeatures,
                               List<SourceItem> sourceItems, ResolutionSelection resolutions) {
        super(owner, frameTitle);
        this.context = context;
        this.panelFactory = presenterProvider;
        this.exportProperties = exportProperties.getSettings();
        this.requiredFeatures = contentFeatures;
        this.sourceItems = sourceItems;
        this.contentFilter = new FileNamingModel(contentFeatures);
        NavigatorViewPart navigator = context.lookup(NavigatorViewPart.class);
        // Construction fails with an exception if no NavigatorViewPart is registered or if its
        // selection is empty, so no dialog is built in those cases.
        Preconditions.checkNotNull(navigator, "Navigator cannot be null.");
        MediaSelection selection = navigator.getSelectionSource().selection();
        Checks.checkNotEmpty(selection, "Navigator selection must not be empty.");
        List resourceRefs = NavigatorSelections.toLocations(selection);
        // The first selected location becomes the naming base; the cast throws ClassCastException
        // if that location is not a Folder.
        contentFilter.setBaseLocation((Folder) resourceRefs.get(0));
        // load exporter settings
        StillFrameExportSettings settings = StillExportSettingsStore.loadStillExportSettings(exportProperties.getSettings());
        // Loaded settings carry only format and quality, so the rotation policy is the default
        // AUTOMATIC and the size is the per-frame rotated maximum: frames of 1920x1080 at angle 0
        // and at 90 resolve to 1920x1080 and 1080x1920, giving 1920x1920.
        settings.setResolution(resolutions.resolve(settings.getRotationPolicy()));
        controls = new ImageSaveControls(resolutions, settings);

        // Settings are built once only to read the initial format; its first extension seeds the
        // property.
        titleProperty = new SimpleStringProperty((String) controls.buildSettings().getFormat().getExtensions().get(0));
        contentFilter.bindVariable(StandardVariables.EXTENSION, titleProperty);

        setOkButtonText(okButtonText);
    }

    @Override
    protected void buildContent(Container contentPane) {
        String layoutConstraints = LayoutConstraintsFactory.layoutConstraints();
        // Twelve-column MigLayout, which the string and CC constraints used below and in
        // ImageSaveControls.addControls rely on.
        contentPane.setLayout(new MigLayout(layoutConstraints, LayoutConstraintsFactory.columnConstraints(12))); // columnConstraints

        // output folder selection
        contentPane.add(new JLabel(Resources.getString("ImageCreationDialog.Labels.Destination")), "span");
        contentPane.add(new JSeparator(), "newline, span, growx, gapbottom 10");

        ValidationGroup outputStore = new ValidationGroup();

        // The form receives the item list, the shared naming model and the validation group; each
        // edit re-runs validateInput.
        FileNamingForm filenamingPanel = (FileNamingForm) panelFactory.createPresenter()
                .items(sourceItems).model(contentFilter).validation(outputStore).onChange(this::validateInput).build();
        contentPane.add(filenamingPanel, "newline, span");


        // resolution and format
        contentPane.add(new JLabel(Resources.getString("ImageCreationDialog.Labels.Settings")), new CC().span().newline().gapTop("15"));
        contentPane.add(new JSeparator(), "newline, span, growx, gapbottom 10");

        controls.addControls(contentPane);
        // This listener is added after the one ImageSaveControls registers itself, so a format
        // change updates both the quality visibility and the extension property.
        controls.getFormatCombo().addItemListener(e -> {
            updateTitle();
        });


        // Registers the group the naming form reports into, so its errors count in the dialog's
        // validation.
        registerValidation(outputStore);
    }

    /**
     * Rebuilds full settings only to read the selected format's first extension.
     */
    protected void updateTitle() {
        StillFrameExportSettings currentSettings = controls.buildSettings();
        titleProperty.setValue((String) currentSettings.getFormat().getExtensions().get(0));
    }

    @Override
    protected void onOk() {
        // The item count is stored with the naming settings; in BatchImageTransformDialog this
        // runs only after the export has finished.
        FileNamingSettings.save(contentFilter, sourceItems.size(), exportProperties);
        super.onOk();
    }
}
