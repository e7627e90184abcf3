/*
 * Sets the camera or creative LUT in the descriptive metadata of each selected view item. The LUT
 * category, preset and option are held by a LutActionDelegate. This action reads them from the
 * delegate, compares the chosen option with each file's current LUT, and writes and publishes only
 * when the two differ. setSelection updates the delegate and renames the action; equals and
 * hashCode are also answered by the delegate. createAction sets the selected state and returns
 * this same instance.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.lut.LutOptionAction;
import de.lanteno.mediatool.lut.LutSelectable;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.inject.Inject;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LutAction extends SelectionBoundAction<ViewItem> implements LutSelectable {

    private final IndexControl metadataCatalog;
    private final DescriptiveMetadataStore metadataWriter;

    private final LutOptionAction lutDelegate;

    private Logger logger = LoggerFactory.getLogger(LutAction.class);


    @Inject
    public LutAction(SelectionModel<ViewItem> selectionModel,
                     SwingApplication errorReporter,
                     IndexControl metadataCatalog,
                     DescriptiveMetadataStore metadataWriter,
                     LutCategory category,
                     LutOption lutOption,
                     LutItem preset
    ) {
        // The title is the preset's title when a preset is given, otherwise the label for the
        // option.
        super(preset!=null? preset.getTitle() : LutSelectable.getOptionLabel(lutOption), selectionModel, errorReporter);

        // The delegate gets this action so its own actionPerformed calls back into this class.
        this.lutDelegate = new LutActionDelegate(this, category, preset, lutOption);
        this.metadataCatalog = metadataCatalog;
        this.metadataWriter = metadataWriter;
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        // initialize only returns the delegate's category; nothing is set up here.
        final LutCategory category = initialize();
        // This check sits outside the per-item try, so the exception reaches the caller instead of
        // an error dialog.
        if (category == LutCategory.MONITOR_LUTS) {
            throw new IllegalArgumentException("Monitor LUT cannot not set via this API");
        }

        // Each item has its own try, so a failure on one item is reported and the loop goes on
        // with the next.
        for(final ViewItem viewItem : model.selection()) {
            try {
                RegularFile o = viewItem.getDetails();

                DescriptiveMetaData metaData = o.adaptTo(DescriptiveMetaData.class);
                String current = null;
                // Any other category leaves current null, so it is handled like an unset LUT.
                switch (category) {
                    case CAMERA_LUTS:
                        current = metaData.getCameraLut();
                        break;
                    case CREATIVE_LUTS:
                        current = metaData.getCreativeLut();
                        break;
                }
                final LutOption selectedLut;
                if (current == null) {
                    // no LUT set: camera LUTs default to automatic, others to none
                    selectedLut = category == LutCategory.CAMERA_LUTS ? LutOption.automatic(): LutOption.none();
                } else {
                    // LUT is explicitly set
                    selectedLut = LutOption.of(current);
                }
                // Example: a camera LUT that is unset counts as automatic, so choosing automatic
                // writes nothing. Choosing a LUT with id X stores X.
                final LutOption newlySelectedLut = getLutSelection();
                if (!Objects.equals(selectedLut, newlySelectedLut)) {
                    // change detected
                    switch (category) {
                        case CAMERA_LUTS:
                            // Automatic is stored as null, the same form that is read back as
                            // automatic above.
                            metaData.setCameraLut(newlySelectedLut.isAutomatic()?null:newlySelectedLut.getId());
                            break;
                        case CREATIVE_LUTS:
                            if (newlySelectedLut.isAutomatic()) {
                                // The catch below handles this, so it shows as an error dialog for
                                // this item only.
                                throw new IllegalArgumentException("Automatic option is not supported for creative LUTs");
                            }
                            // None is stored as null, which is read back as none for creative
                            // LUTs.
                            metaData.setCreativeLut(newlySelectedLut.isNone()?null:newlySelectedLut.getId());
                            break;
                    }
                    logger.debug("Set {} to {}", category, newlySelectedLut);
                    // Only items whose LUT changed are saved and announced through the catalog.
                    metadataWriter.saveMetadataForContext(o, metaData);
                    TransferEvents.publishMetadataChanged(metadataCatalog, o, logger);
                }
            } catch (Exception e) {
                ErrorDialogs.showError(selectionProvider, EventWindows.windowOf(event), "Error setting LUT", e);
            }
        }
    }

    @Override
    public void setSelection(LutItem preset, LutOption lutOption) {
        lutDelegate.setSelection(preset, lutOption);
        // The name is read again from the delegate so the displayed text follows the new preset or
        // option.
        setName(lutDelegate.getValue(Action.NAME).toString());
    }

    public LutCategory initialize() {
        return lutDelegate.getLutType();
    }

    @Override
    public LutItem getPreset() {
        return this.lutDelegate.getPreset();
    }

    private LutOption getLutSelection() {
        return this.lutDelegate.getOption();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by the delegate, which is compared with obj.
        return lutDelegate.equals(obj);
    }

    @Override
    public int hashCode() {
        return lutDelegate.hashCode();
    }

    @Override
    public Action createAction(boolean managedType) {
        // managedType becomes the selected state. The same instance is returned, not a new action.
        setSelected(managedType);
        return this;
    }
}
