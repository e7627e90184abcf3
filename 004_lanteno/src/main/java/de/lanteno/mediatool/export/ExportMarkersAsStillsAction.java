/*
 * Swing action that starts the marker stills export, either for one injected item with its markers
 * or for the items of an injected selection. It is enabled only when one of those two inputs is
 * present. When invoked, it shows a progress dialog and hands the chosen items to an
 * ExportMarkersWorker, which collects markers in the background and then opens the export dialog.
 * The injected services are not used here; the worker reads them from this action's
 * package-visible fields to build that dialog.
 */
package de.lanteno.mediatool.export;

import com.google.common.base.Preconditions;

import de.lanteno.app.Supplied;
import de.lanteno.app.action.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.action.MediaSelection;
import de.lanteno.app.action.SingleItemSelection;
import de.lanteno.base.Enablable;
import de.lanteno.inject.Bound;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filenaming.FileNamingPresenterProvider;
import de.lanteno.mediatool.filenaming.FileNamingService;
import de.lanteno.mediatool.lutmenu.LutMenuFactory;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportMarkersAsStillsAction extends BaseAction implements Enablable, StillsExportAction {

   
    final Window window;
    /**
     * When non-null, ExportMarkersWorker takes the single-item path and uses these markers instead
     * of reading any selection.
     */
    @Bound @Supplied List<Marker> markers;
    @Bound @Supplied RegularFile item;
    /**
     * Read only when item is null, and its current selection is taken at invocation time.
     */
    @Bound @Supplied private ActionDataSource<RegularFile> itemSelection;
        
    @Inject
    CustomConfigLoader project;
    
    @Inject IndexControl mediaStore;

    @Inject SwingApplication frameContext;
    @Inject FileNamingService nameResolver;
    @Inject FileNamingPresenterProvider exportSettings;
    @Inject MetaDataCache lutSource;
    @Inject DescriptiveMetadataStore creativeLutSource;
    @Inject LutMenuFactory progressSettings;
    
    static Logger log = LoggerFactory.getLogger(StillsExportAction.class);

    public ExportMarkersAsStillsAction(@Supplied @Bound Window window, @Supplied @Bound String name) {
        // A null name falls back to the localized default label.
        super(name != null ? name : Resources.getString("Actions.Markers.ExportStills")); //$NON-NLS-1$
        this.window = window;
    }

    @Override
    public void enable() {
        setEnabled(true);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The requested state is AND-ed with input availability. For example, setEnabled(true)
        // still disables the action when item is set, markers is empty and there is no selection.
        super.setEnabled(enabled && ((item != null && markers != null && !markers.isEmpty()) || itemSelection != null)); 
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Preconditions.checkState((item != null && markers != null && !markers.isEmpty()) || itemSelection != null, "Either a selection of items or an item and a list of markers need to be specififed"); //$NON-NLS-1$
        Window parent = EventWindows.windowOf(e);
        final ResolutionSelection streamHolder = new ResolutionSelection();

        // A set item takes precedence over the selection. The check above lets it through with
        // empty markers if a selection also exists, and the worker then reports that no markers
        // were found.
        MediaSelection<RegularFile> sourceItems = item != null ? new SingleItemSelection<RegularFile>(item) : itemSelection.selection();

        ProgressDialog progressDialog = new ProgressDialog(parent, "Analysis"); //$NON-NLS-1$
       
        // The maximum is set only for multi-item selections, because the worker's process()
        // advances progress only in that case.
        if(sourceItems.size() > 1) {
            progressDialog.setMaximum(sourceItems.size());
        }
        
        progressDialog.show();

        // The worker fills streamHolder with a video stream and passes it on to the export dialog.
        ExportMarkersWorker worker = new ExportMarkersWorker(this, streamHolder, sourceItems, progressDialog, parent);
        worker.execute();
        
    }

}
