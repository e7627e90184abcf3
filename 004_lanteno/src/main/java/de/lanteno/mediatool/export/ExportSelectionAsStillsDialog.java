/*
 * Dialog that configures the export of a clip's frame range as stills, adding LUT controls to the
 * shared image-creation dialog. Its package-visible fields hold the item, its container and
 * descriptive metadata, the naming and index services, and a LUT resolver from the application's
 * services; ExportSelectionWorker reads all of them. On OK it saves the still and LUT settings,
 * opens a progress dialog sized to the frame items and starts the worker.
 */
package de.lanteno.mediatool.export;

import com.google.common.collect.ImmutableSet;

import de.lanteno.app.ServiceContainer;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.container.AvMetadataHolder;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.batch.ImageCreationDialog;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.filenaming.FileNamingService;
import de.lanteno.mediatool.lutmenu.LutMenuFactory;
import de.lanteno.mediatool.lutmenu.LutSettings;
import de.lanteno.mediatool.lutmenu.LutSettingsPanel;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.swing.ProgressDialog;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;

/**
 * Dialog for exporting stills per frame from a range of frames of a video item.
 * 
 */
public class ExportSelectionAsStillsDialog extends ImageCreationDialog {
    
	/**
	 * Settings namespace for this dialog's LUT choices, kept apart from the namespace of the
	 * marker export dialog.
	 */
	private static final String LUT_CONTROLS_KEY = "exportSelectionAsStillsDialogLutControls"; //$NON-NLS-1$	

    private final CustomConfigLoader project;
    final IndexControl mediaStore;
    final FileNamingService nameResolver;
    final RegularFile item;
    /**
     * Read once in the constructor; the worker uses its duration as the end when the clip has
     * none.
     */
    final AvMetadataHolder videoAvContainer;
    /**
     * Supplies the clip's start and end to the worker. These have to match the values used to
     * build sourceItems in ExportSelectionAsStillsAction so that frames and items pair up.
     */
    final DescriptiveMetaData itemDetails;
    /**
     * Resolves the selected camera and creative LUTs against the item when the worker runs.
     */
    final StartupLauncher lutSource;
    private final LutSettingsPanel lutControls;

    public ExportSelectionAsStillsDialog(SwingApplication frameContext,
                                         Window mainWindow, 
                                         CustomConfigLoader project,
                                         IndexControl mediaStore, 
                                         FileNamingService nameResolver,
                                         FileNamingPresenterProvider exportSettings, 
                                         RegularFile item,
                                         List<SourceItem> sourceItems,
                                         ResolutionSelection streamInfo) {
        super(frameContext, 
              mainWindow, 
              Resources.getString("ExportSelectionAsStillsDialog.Title"), //$NON-NLS-1$
              Resources.getString("ExportSelectionAsStillsDialog.Buttons.OK"), //$NON-NLS-1$
              project,
              exportSettings,
              ImmutableSet.of(ItemKind.EXPORT_SELECTION_AS_STILLS, ItemKind.VIDEO), 
              sourceItems,
              streamInfo);
        
        this.videoAvContainer = item.getComponent(AvMetadataHolder.class);
        this.itemDetails = item.getComponent(DescriptiveMetaData.class);
        this.item = item;
        this.mediaStore = mediaStore;
        this.project = project;
        this.nameResolver = nameResolver;
        
        ServiceContainer services = frameContext.getServices();
        
        // The LUT resolver and the menu factory come from the application's service container, not
        // from constructor parameters.
        this.lutSource = services.get(StartupLauncher.class);
        LutMenuFactory progressSettings = services.get(LutMenuFactory.class);
        
        // The panel is created here and added to the content only in layout().
        this.lutControls = new LutSettingsPanel(project.getSettings().namespace(LUT_CONTROLS_KEY), progressSettings);
    }

    @Override
    protected void layout(Container content) {
        // Base controls come first, followed by the LUT heading, the separator and the panel rows.
        super.layout(content);
        content.add(new JLabel(Resources.getString("Luts.Settings")), new CC().span().newline().gapTop("15")); //$NON-NLS-1$ //$NON-NLS-2$
        content.add(new JSeparator(), "newline, span, growx, gapbottom 10"); //$NON-NLS-1$
        this.lutControls.layout(content);
    }

    @Override
    protected void onOk() {
        // The base handling runs first, and the worker is started afterwards.
        super.onOk();
        final StillFrameExportSettings stillSettings = controls.buildOptions();
        stillSettings.setFileNameExpression(contentFilter.getFilenamePattern());
        // Settings are saved before the export runs, so they are kept even if it fails.
        settingsStore.saveStillExportSettings(stillSettings, this.project.getSettings());
        LutSettings outputOptions = this.lutControls.getSettings();
        // Only the selected LUTs are taken here; the worker resolves them against the item later.
        Lut cameraLut = outputOptions.getCameraLut();
        Lut creativeLut = outputOptions.getCreativeLut();
        this.lutControls.saveSettings();
        
        ProgressDialog progressDialog = new ProgressDialog(getOwner(), "Export Progress"); //$NON-NLS-1$
       
        // The maximum equals the number of frame items, one step per written still.
        progressDialog.setMaximum(sourceItems.size());
        progressDialog.show();

        ExportSelectionWorker exporter = new ExportSelectionWorker(this, stillSettings, cameraLut, creativeLut, progressDialog);
        exporter.execute();
    }

}
