package de.lanteno.mediatool.dnd;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.swing2.SwingApplication;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the program's transfer handlers: a drag of its component starts through a
 * {@link DragGestureHandler}, which draws the drag image with its count badge and reports the drop
 * back through {@link #exportDone}.
 */
public abstract class DragTransferHandler extends TransferHandler {

    static final Logger logger = LoggerFactory.getLogger(DragTransferHandler.class);

    protected final SwingApplication application;
    protected final IndexControl indexControl;
    protected final CustomConfigLoader configLoader;
    protected final MediaMetadataCache metadataCache;
    protected final DescriptiveMetadataStore metadataStore;
    private SyntheticDragRecognizer recognizer;

    protected DragTransferHandler(SwingApplication application, IndexControl indexControl,
            CustomConfigLoader configLoader, MediaMetadataCache metadataCache,
            DescriptiveMetadataStore metadataStore) {
        this.application = application;
        this.indexControl = indexControl;
        this.configLoader = configLoader;
        this.metadataCache = metadataCache;
        this.metadataStore = metadataStore;
    }

    /** What a drag of the component carries; none unless a subclass says so. */
    @Override
    protected Transferable createTransferable(JComponent c) {
        return null;
    }

    /**
     * Starts the drag through this handler's gesture handler; an action the component does not
     * allow, or a drag that did not start with the mouse, ends as {@link #NONE}.
     */
    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        int sourceActions = getSourceActions(comp);
        if (!(e instanceof MouseEvent) || (action != COPY && action != MOVE && action != LINK)
                || (sourceActions & action) == 0 || GraphicsEnvironment.isHeadless()) {
            exportDone(comp, null, NONE);
            return;
        }
        if (recognizer == null) {
            recognizer = new SyntheticDragRecognizer(new DragGestureHandler(this));
        }
        recognizer.fireGesture(comp, (MouseEvent) e, sourceActions, action);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        super.exportDone(source, data, action);
    }
}
