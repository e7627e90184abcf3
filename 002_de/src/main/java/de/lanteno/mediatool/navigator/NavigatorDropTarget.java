/*
 * Drop handler for a whole navigator section. Both findDropTarget and findTarget resolve to the
 * section passed at construction, so the entire area acts as one target. It extends the superclass
 * drag events to notify an optional DropHoverListener. Hover start is reported only when
 * isImportAllowed is true after the superclass has handled the enter. Hover end is reported on
 * both exit and drop.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.support.events.EventBus;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.locks.LockFactory;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.scheduling.SchedulerService;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class NavigatorDropTarget extends AbstractDropHandler {

    private NavigatorSection section;
    private DropHoverListener dropListener;

    NavigatorDropTarget(JComponent component, NavigatorSection section,
                        DeviceManager deviceManager, MediaManager mediaManager,
                        EventBus eventBus, SchedulerService schedulerService,
                        MediaCache mediaCache, LockFactory lockFactory, SwingApplication application,
                        AppStorage preferences) {
        super(component, deviceManager, mediaManager, eventBus, schedulerService, mediaCache, lockFactory, application, preferences);
        this.section = section;

    }

    @Override
    protected Object findDropTarget(TransferHandler.TransferSupport support) {
        return section;
    }

    @Override
    protected Object findTarget(Object obj) {
        return section;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {

        super.dragEnter(dtde);
        if (isImportAllowed() && dropListener != null) {
            dropListener.onHoverStart();
        }
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        super.dragExit(dte);
        if (dropListener != null) {
            dropListener.onHoverEnd();
        }
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        super.drop(event);
        if (dropListener != null) {
            dropListener.onHoverEnd();
        }
    }

    public DropHoverListener getDropListener() {
        return dropListener;
    }

    /**
     * Passing null removes the listener; every notification checks for null first.
     */
    public void setDropListener(DropHoverListener dropListener) {
        this.dropListener = dropListener;
    }
}
