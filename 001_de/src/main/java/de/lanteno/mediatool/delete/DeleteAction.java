/*
 * Deletes the files and folders selected in the view in two steps. It first tries to move each one
 * to the system trash, then asks the user once whether to delete what is left permanently, and
 * finally removes index metadata for every item that is gone. The four stages form a chain of
 * async tasks that pass one MoveState along, and the error dialog reads that same state if any
 * stage throws. The action enables itself when at least one selected item is a writable file or a
 * folder.
 */
package de.lanteno.mediatool.delete;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.VisitorFactory;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.navigator.ViewFolder;
import de.lanteno.process.Platform;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAction<T> extends SelectionBoundAction {

    private static final Logger logger = LoggerFactory.getLogger(DeleteAction.class);

    // Switches that simulate failures for testing
    private static final String FAIL_MOVE_TO_TRASH_KEY = "de.lanteno.mediatool.MoveToTrashAction.failMoveToTrash";
    private static final String THROW_ERROR_KEY = "de.lanteno.mediatool.MoveToTrashAction.throwError";
    private static final String FAIL_PUBLISH_KEY = "de.lanteno.mediatool.MoveToTrashAction.failPublish";
    private static final String FAIL_DELETE_KEY = "de.lanteno.mediatool.MoveToTrashAction.failDelete";

    /**
     * Builds the confirmation dialog for the items the trash step could not take.
     */
    private final DeleteActionFactory factory;
    /**
     * Receives the final list of removed items so their metadata leaves the index.
     */
    private final IndexControl publisher;

    /**
     * These four flags are read once in the constructor, so changing the resource values later has
     * no effect on an action that already exists.
     */
    private final boolean throwError;
    private final boolean failMoveToTrash;
    private final boolean failDelete;
    private final boolean failPublish;

    @Inject
    public DeleteAction(SelectionModel<T> selection, SwingApplication model, DeleteActionFactory factory, IndexControl publisher) {
        // The label depends only on the platform: macOS shows the move-to-trash text and every
        // other platform the delete text, while the behaviour below is the same on both.
        super(Platform.isMacOs() ? Resources.getText("Actions.MoveToTrash") : Resources.getText("Actions.Delete"), selection, model);
        this.factory = factory;
        this.publisher = publisher;
        failMoveToTrash = Resources.getOptionalBoolean(FAIL_MOVE_TO_TRASH_KEY);
        throwError = Resources.getOptionalBoolean(THROW_ERROR_KEY);
        failPublish = Resources.getOptionalBoolean(FAIL_PUBLISH_KEY);
        failDelete = Resources.getOptionalBoolean(FAIL_DELETE_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Taken on the event thread so that later stages, which may run on other threads, can
        // still parent their dialogs to it.
        Window owner = EventWindows.windowOf(e);
        // Reads the application's current selection, not the one last passed to
        // onSelectionChanged. Each item must be a ViewItem or a ViewFolder, because any other type
        // fails the cast below before any async work starts.
        Sequence<?> selection = model.selection();
        MoveState state  = new MoveState(StreamSupport.stream(selection.spliterator(), false)
            .<FsNode>map(item -> {
                if (item instanceof ViewItem) {
                    return ((ViewItem) item).getDetails();
                }
                return ((ViewFolder) item).getInfo();
            })
            .collect(Collectors.toList()));
        // Every stage gets the same MoveState instance. moveToTrash and deletePermanently go
        // through AsyncTasks.runAsync, while confirm and reportResults run through thenApply and
        // thenAccept on whichever thread finished the stage before. A throw in any stage skips the
        // remaining stages and lands in exceptionally.
        AsyncTasks.runAsync(() -> moveToTrash(state))
            .thenApply(s -> confirm(owner, s))
            .thenCompose(s -> AsyncTasks.runAsync(() -> deletePermanently(s)))
            .thenAccept(s -> reportResults(owner, s))
            .exceptionally(error -> {
                // state is the captured instance, so it shows whatever the stages got through
                // before the failure.
                logger.error("failed to delete resources from selection. {}", state.toString(), error);
                String message;
                // An empty notDeleted means every item had already been handled, so a generic
                // message is shown. Otherwise the message gives the count and the first leftover
                // name, for example 2 and a.jpg; the title gets the count even when it is 0.
                if (state.getNotDeleted().isEmpty()) {
                    message = Resources.getText("DeleteResourceDialog.ErrorDialog.UnexpectedError.Message");
                } else {
                    message = Resources.formatText(
                        "DeleteResourceDialog.ErrorDialog.FailedToDelete.Message",
                            state.getNotDeleted().size(),
                            state.getNotDeleted().get(0).getName());
                }
                JOptionPane.showMessageDialog(
                    owner,
                    message,
                    Resources.formatText(
                        "DeleteResourceDialog.ErrorDialog.FailedToDelete.Title",
                        state.getNotDeleted().size()),
                    JOptionPane.ERROR_MESSAGE);
                // Returning null completes the chain normally, so the failure is not passed on.
                return null;
            });
    }

    /**
     * Tries the trash for each pending item: items it takes move to deleted, and the rest stay in
     * notDeleted for the confirmation step.
     */
    private MoveState moveToTrash(MoveState state) throws Exception {
        // Thrown before any item is touched, so the error handler sees the whole selection as not
        // deleted.
        if (throwError) {
            throw new Exception("Testing error while executing move to trash");
        }
        // The matches are collected into a new list before marking, because markDeleted removes
        // items from the very list this stream reads; marking inside the stream would change its
        // source while it is being iterated.
        state.getNotDeleted().stream()
            .filter(r -> {
                if (failMoveToTrash) {
                    return false;
                }
                // The && short-circuits, so items that are not writable never reach the trash call
                // and always go on to the confirmation dialog.
                boolean moved = r.isWritable() && Desktop.getDesktop().moveToTrash(FileUtils.fromResource(r));
                if (moved) {
                    logger.debug("moved resource {} to trash.", LogFormatter.describe(r));
                } else {
                    logger.warn("could not move resoruce {} to trash.", LogFormatter.describe(r));
                }
                return moved;
            })
            .collect(Collectors.toList())
            .forEach(state::markDeleted);
        return state;
    }

    /**
     * Shows the dialog only when something is left; if the trash took every item,
     * deletePermanently stays false and the next stage does nothing.
     */
    private MoveState confirm(Window owner, MoveState state) {
        if (state.getNotDeleted().isEmpty()) {
            return state;
        }
        // withPartial is true when the trash already took at least one item, which selects the
        // other headline. The resources passed are a live read-only view of notDeleted.
        Boolean confirmed = (Boolean) factory.create()
            .withWindow(owner)
            .withResources(state.getNotDeleted())
            .withPartial(!state.getDeleted().isEmpty())
            .create()
            .showForResult();
        // Only an explicit true counts as consent; null or any other result leaves
        // deletePermanently false.
        state.setDeletePermanently(Boolean.TRUE.equals(confirmed));
        return state;
    }

    /**
     * Removes the leftover items without the trash, and only after consent. An item stays in
     * notDeleted when deleting it throws IOException.
     */
    private MoveState deletePermanently(MoveState state) {
        if (!state.isDeletePermanently()) {
            return state;
        }
        state.getNotDeleted().stream()
            .filter(r -> {
                try {
                    if (failDelete) {
                        throw new IOException("Testing deletion failure");
                    }
                    // Any item that is not a RegularFile is cast to Folder and walked with the
                    // visitor from VisitorFactory.createStrictVisitor instead of a single delete
                    // call. Only IOException is caught here, so other exceptions leave this stage
                    // and reach the error handler.
                    if (r instanceof RegularFile) {
                        r.delete();
                    } else {
                        ((Folder) r).accept(VisitorFactory.createStrictVisitor(logger));
                    }
                    logger.debug("permanently deleted resource {}.", LogFormatter.describe(r));
                    return true;
                } catch (IOException e) {
                    logger.error("Failed to delete resource {}.", LogFormatter.describe(r), e);
                    return false;
                }
            })
            .collect(Collectors.toList())
            .forEach(state::markDeleted);
        return state;
    }

    /**
     * Runs after both removal stages. It first publishes the removed items, then warns only if the
     * user agreed to permanent deletion and some items still failed.
     */
    private void reportResults(Window owner, MoveState state) {
        logger.debug("deleted {} resources to trash.", state.getDeleted().size());
        try {
            if (failPublish) {
                throw new IOException("Testing publish failure");
            }
            // Covers items removed by the trash and by permanent deletion alike. A failure here
            // shows a warning and then still goes on to the leftover check.
            publisher.removeMetadata(state.getDeleted());
        } catch (IOException e) {
            logger.error("failed to publish changes. {}", state.toString(), e);
            JOptionPane.showMessageDialog(
                owner,
                Resources.getText("DeleteResourceDialog.WarningDialog.PublishRemovedEventWarning.Message"),
                Resources.getText("DeleteResourceDialog.WarningDialog.PublishRemovedEventWarning.Title"),
                JOptionPane.WARNING_MESSAGE);
        }
        // Leftovers after the user declined are expected and pass silently. For example, with 3
        // items selected, the trash takes 1, the user confirms, and 1 of the remaining 2 fails to
        // delete: deleted then holds 2, notDeleted holds 1, and the warning shows count 1 with
        // that item's name.
        if (!state.getNotDeleted().isEmpty() && state.isDeletePermanently()) {
            logger.error("some files could not be deleted. {}", state.toString());
            JOptionPane.showMessageDialog(
                owner,
                Resources.formatText(
                    "DeleteResourceDialog.WarningDialog.NotDeleted.Message",
                        state.getNotDeleted().size(),
                        state.getNotDeleted().get(0).getName()),
                Resources.formatText("DeleteResourceDialog.WarningDialog.NotDeleted.Title",
                    state.getNotDeleted().size()),
                JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void onSelectionChanged(Sequence oldSelection, Sequence newSelection) {
        // One qualifying item is enough, even if others in the selection do not qualify. An empty
        // selection, or one made only of read-only files, disables the action.
        setEnabled(StreamSupport.stream(newSelection.spliterator(), false)
            .anyMatch(item -> {
                if (item instanceof ViewItem) {
                    RegularFile file = ((ViewItem) item).getDetails();
                    // A ViewItem qualifies only when both writability checks hold.
                    return file.getContainingFolder().canWrite() && file.canWrite();
                }
                if (item instanceof ViewFolder) {
                    // Folders qualify when the view folder reports itself as a directory; no
                    // writability check is done for them here.
                    return ((ViewFolder) item).isDirectory();
                }
                // Items of any other type never enable the action.
                return false;
            }));
    }

    @Override
    public void changed(Object oldValue, Object newValue) {
        // Adapts a generic value-change callback to onSelectionChanged; both values must be
        // Sequence instances, or the cast throws.
        this.onSelectionChanged((Sequence) oldValue, (Sequence) newValue);
    }
}
