/*
 * Writes a chosen camera or creative LUT into the descriptive metadata of every selected view
 * item. The LUT kind, category and option are held by a LutActionProxy delegate, which also
 * provides this action's equality, hash code and, after setSelection, its name. When the action
 * runs, the LUT stored for each item is compared with the delegate's option. Only items that
 * differ are written and then announced to the index control. A failure on one item shows an error
 * dialog, and the loop moves on to the next item.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.app.selection.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutKind;
import de.lanteno.media.components.mm.ItemMetadataUtils;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.item.ViewItem;
import de.lanteno.mediatool.lutmenu.AbstractLutAction;
import de.lanteno.mediatool.lutmenu.LutAction;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.inject.Inject;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetLutAction extends BaseAction<ViewItem> implements LutAction {
    private final IndexControl metadataService;
    private final DescriptiveMetadataStore metadataWriter;
    /**
     * The delegate owns all LUT state; equals and hashCode pass through to it, so two actions
     * compare as their delegates do.
     */
    private final AbstractLutAction delegate;

    private Logger logger = LoggerFactory.getLogger(SetLutAction.class);

    @Inject
    public SetLutAction(ActionDataSource<ViewItem> selection,
                        SwingApplication errorReporter,
                        IndexControl metadataService,
                        DescriptiveMetadataStore metadataWriter,
                        LutKind kind,
                        Lut option,
                        LutCategory value) {
        // The label comes from LutAction.labelFor for the initial category and option.
        super(LutAction.labelFor(value, option), selection, errorReporter);
        this.metadataService = metadataService;
        this.metadataWriter = metadataWriter;
        this.delegate = new LutActionProxy(this, kind, value, option);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        LutKind kind = getLutKind();
        // Monitor LUTs are rejected before any item is touched; this throw is outside the per-item
        // try, so it leaves actionPerformed.
        if (kind == LutKind.MONITOR_LUTS) {
            throw new IllegalArgumentException("Monitor LUT cannot not set via this API");
        }

        for (ViewItem item : selectionSource.selection()) {
            try {
                final RegularFile mediaItem = item.getMediaItem();
                final DescriptiveMetaData clip = mediaItem.getAdapter(DescriptiveMetaData.class);
                String lutName = null;
                // Only the camera and creative kinds map to a stored field; any other kind leaves
                // lutName null.
                switch (kind) {
                    case CAMERA_LUTS:
                        lutName = clip.getCameraLut();
                        break;
                    case CREATIVE_LUTS:
                        lutName = clip.getCreativeLut();
                        break;
                }

                Lut fromMetadata;
                // A missing stored name stands for the default: automatic for camera LUTs and none
                // for creative LUTs. For example, a camera item with no stored name and the
                // automatic option compares equal, and nothing is written.
                if (lutName == null) {
                    fromMetadata = kind == LutKind.CAMERA_LUTS ? Lut.automatic() : Lut.none();
                } else {
                    fromMetadata = Lut.forName(lutName);
                }

                final Lut lut = currentLut();
                // Items that already hold the chosen LUT are skipped, so they get no write and no
                // change notice.
                if (!Objects.equals(fromMetadata, lut)) {
                    switch (kind) {
                        case CAMERA_LUTS:
                            // An automatic camera LUT is stored as null, the reverse of the
                            // default mapping above.
                            clip.setCameraLut(lut.isAutomatic() ? null : lut.getName());
                            break;
                        case CREATIVE_LUTS:
                            // This throw is caught below, so it is reported once for each selected
                            // item whose stored creative LUT differs.
                            if (lut.isAutomatic()) {
                                throw new IllegalArgumentException("Automatic option is not supported for creative LUTs");
                            }
                            clip.setCreativeLut(lut.isNone() ? null : lut.getName());
                            break;
                    }
                    logger.debug("Set {} to {}", kind, lut);
                    // The metadata is written before the change notice, so anything reacting to
                    // the notice sees the new value.
                    metadataWriter.write(mediaItem, clip);
                    ItemMetadataUtils.notifyChanged(metadataService, mediaItem, logger);
                }
            } catch (Exception e) {
                // Any failure is shown with the event's window as parent, and the loop continues
                // with the next item.
                ErrorDialogs.showError(owner, EventWindows.getWindow(event), "Error setting LUT", e);
            }
        }
    }

    // Methods delegating to the wrapped LUT action.

    @Override
    public void setSelection(LutCategory value, Lut option) {
        // The delegate is updated first; its new NAME then becomes this action's name, so the menu
        // shows the new label.
        delegate.select(value, option);
        setActionName(delegate.getValue(Action.NAME).toString());
    }

    public LutKind getLutKind() {
        return delegate.getCategory();
    }

    @Override
    public LutCategory getLut() {
        return delegate.getLutCategory();
    }

    private Lut currentLut() {
        return delegate.getOption();
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public Action createAction(boolean forToolbar) {
        return super.asAction(forToolbar);
    }
}
