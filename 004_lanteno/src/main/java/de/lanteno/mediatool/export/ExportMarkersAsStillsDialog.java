/*
 * Dialog that configures the export of marker frames as still images, adding a LUT settings
 * section to the shared image-creation dialog. It keeps the marker groups and media services
 * handed over by ExportMarkersWorker in package-visible fields that ExportMarkersStillsWorker
 * reads. The timecode options are seeded from project settings at construction, and the LUT panel
 * is laid out below the base controls. Pressing OK persists the still and LUT settings before the
 * background export starts.
 */
package de.lanteno.mediatool.export;

import com.google.common.collect.ImmutableSet;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.batch.ImageCreationDialog;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.filenaming.FileNamingService;
import de.lanteno.mediatool.lutmenu.LutMenuFactory;
import de.lanteno.mediatool.lutmenu.LutSettings;
import de.lanteno.mediatool.lutmenu.LutSettingsPanel;
import de.lanteno.mediatool.variables.ExportProperty;
import de.lanteno.mediatool.variables.ItemKind;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;

/**
 * Dialog for exporting frames to add stills/frames.
 * frameGroups entry sources need to be the ones of the respective playable items
 */
public class ExportMarkersAsStillsDialog extends ImageCreationDialog {
    

    /**
     * Settings namespace for this dialog's LUT choices, kept apart from the namespace used by the
     * selection export dialog.
     */
    private static final String LUT_CONTROLS_KEY = "exportMarkersAsStillsDialogLutControls"; //$NON-NLS-1$
	
	final IndexControl mediaStore;
    final FileNamingService nameResolver;
    /**
     * Each pair is a playable item and its markers. ExportMarkersStillsWorker concatenates all
     * marker lists into one list and collects the items in the same order.
     */
    final List<Pair<RegularFile, List<Marker>>> frameGroups;
    
    final MetaDataCache lutSource;
    final DescriptiveMetadataStore creativeLutSource;
    private final CustomConfigLoader project;
    private final LutMenuFactory lutSettings;
    private final LutSettingsPanel lutControls;


    public ExportMarkersAsStillsDialog(SwingApplication frameContext, 
                                       Window mainWindow, 
                                       CustomConfigLoader project, 
                                       IndexControl mediaStore,
                                       FileNamingService nameResolver,
                                       FileNamingPresenterProvider exportSettings,
                                       List<SourceItem> sourceItems, 
                                       List<Pair<RegularFile, List<Marker>>> frameGroups,
                                       ResolutionSelection streams,
                                       MetaDataCache lutSource,
                                       DescriptiveMetadataStore creativeLutSource,
                                       LutMenuFactory lutSettings) {
        // sourceItems holds one SourceItem per marker, built by ExportMarkersWorker in the same
        // order as the markers in frameGroups.
        super(frameContext,  
              mainWindow, 
              Resources.getString("SaveFrameDialog.Title"),  //$NON-NLS-1$
              Resources.getString("ExportMarkerAsStillsDialog.Buttons.OK"), //$NON-NLS-1$
              project,
              exportSettings,
              ImmutableSet.of(ItemKind.EXPORT_MARKERS_AS_STILLS, ItemKind.VIDEO), 
              sourceItems, 
              streams);

        this.project = project;
        this.mediaStore = mediaStore;
        this.nameResolver = nameResolver;
        this.frameGroups = frameGroups;
        this.lutSource = lutSource;
        this.creativeLutSource = creativeLutSource;
        this.lutSettings = lutSettings;
        
        // Both timecode flags are copied from project settings when the dialog is built and bound
        // into the filename filter as fresh properties.
        SimpleBooleanProperty dropFrameTimeCode = new SimpleBooleanProperty(project.getSettings().getBoolean("useDropFrame")); //$NON-NLS-1$
        contentFilter.bindProperty(ExportProperty.DROP_FRAME, dropFrameTimeCode);
        SimpleBooleanProperty zeroBasedTimeCode = new SimpleBooleanProperty(project.getSettings().getBoolean("zeroBasedTimeCode")); //$NON-NLS-1$
        contentFilter.bindProperty(ExportProperty.ZERO_BASED_TIMECODE, zeroBasedTimeCode);
        // The panel is created here but is added to the content only in layout(), using the
        // project settings namespace given by LUT_CONTROLS_KEY.
        this.lutControls = new LutSettingsPanel(project.getSettings().namespace(LUT_CONTROLS_KEY), this.lutSettings);
    }

    @Override
    protected void layout(Container content) {
        // Base controls are laid out first, so the LUT heading, the separator and the panel rows
        // follow below them in the MigLayout grid.
        super.layout(content);
        content.add(new JLabel(Resources.getString("Luts.Settings")), new CC().span().newline().gapTop("15")); //$NON-NLS-1$ //$NON-NLS-2$
        content.add(new JSeparator(), "newline, span, growx, gapbottom 10"); //$NON-NLS-1$
        this.lutControls.layout(content);
    }

    @Override
    protected void onOk() {
        // The base handling runs first. The options are then built from its controls, and the
        // current filename pattern is copied into them.
        super.onOk();
        final StillFrameExportSettings options = this.controls.buildOptions();
        options.setFileNameExpression(this.contentFilter.getFilenamePattern());

        // The still settings are saved before the export starts, so they are kept even if the
        // export fails.
        this.settingsStore.saveStillExportSettings(options, this.project.getSettings());

        final ExportMarkersAsStillsDialog dialog = this;
        // The LUT choices are captured for the worker and then persisted under the panel's
        // namespace.
        LutSettings outputOptions = this.lutControls.getSettings();
        
        this.lutControls.saveSettings();
        
        // The same instance is passed as owner and as dialog. The worker reads frameGroups and the
        // services from it and parents its progress window on it.
        ExportMarkersStillsWorker worker = new ExportMarkersStillsWorker(this, dialog, options, outputOptions);
        worker.execute();
    }


}
