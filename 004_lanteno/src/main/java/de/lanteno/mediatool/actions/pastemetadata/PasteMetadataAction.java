/*
 * Pastes metadata from media files on the system clipboard onto the current selection. changed and
 * updateEnabled refill sourceItems from the clipboard's file list and set the enabled state, so
 * they must run before actionPerformed reads that list. With exactly one source file, the source's
 * metadata is validated, targets are sorted in parallel into valid, not-writable, unsupported and
 * failed groups, and a field-selection task asks what to copy. The chosen fields are then written
 * on a background thread and published, and problems are reported. With any other count, the
 * sources' metadata is exported into one XML document that is handed to the metadata import
 * action.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.context.action.ActionContext;
import de.lanteno.context.action.ActionDataSource;
import de.lanteno.context.action.MediaSelection;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.Clip;
import de.lanteno.media.components.metadata.ContextInfo;
import de.lanteno.media.components.metadata.CopyOptions;
import de.lanteno.media.components.metadata.CopyOptionsBuilder;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.cache.Tag;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.filter.MediaItemNode;
import de.lanteno.mediatool.importing.metadata.MetadataImportAction;
import de.lanteno.model.MediaContent;
import de.lanteno.model.MediaInput;
import de.lanteno.model.MediaItem;
import de.lanteno.model.MediaKind;
import de.lanteno.model.store.IndexStore;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.async.AsyncRunner;
import de.lanteno.swing.dialogs.MessageDialogs;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action to paste descriptive metadata from a source {@link MediaItem} into multiple target media items.
 *
 */
public class PasteMetadataAction<T> extends BaseAction {

    private static final Logger logger = LoggerFactory.getLogger(PasteMetadataAction.class);

    /**
     * Reads the source metadata and the targets' metadata, and writes the changed metadata back.
     * In the export path it also turns metadata into XML elements.
     */
    private final MetaDataCache mediaContext;
    /**
     * Notified once with the whole set of items written in a single-source paste. It is not called
     * when nothing was written.
     */
    private final VolumeService publisher;
    /**
     * A fresh task is created for every single-source paste, so no dialog state carries over
     * between pastes.
     */
    private final PasteTaskFactory pasteTaskFactory;

    /**
     * Items built from clipboard files. It is cleared and refilled on every selection change, and
     * actionPerformed branches on its size.
     */
    private final List<MediaItem> sourceItems = Lists.newArrayList();

    @Inject
    public PasteMetadataAction(
            String id,
            ActionDataSource<T> actionDataSource,
            ActionContext detailEditorContext,
            MetaDataCache clipContext,
            VolumeService publisher,
            PasteTaskFactory pasteTaskFactory) {
        super(id, actionDataSource, detailEditorContext);
        this.mediaContext = clipContext;
        this.publisher = publisher;
        this.pasteTaskFactory = pasteTaskFactory;
        // Sets up sourceItems and the enabled state from the current selection and clipboard,
        // instead of waiting for the first selection event.
        this.changed(null, dataSource.selection());
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // One clipboard item goes through the interactive field selection. Any other count goes
        // through the XML import path.
        if (sourceItems.size() == 1) {
            pasteFromItem(event, sourceItems.get(0));
        } else {
            pasteFromItems(event, sourceItems);
        }
    }

    private void pasteFromItem(ActionEvent event, MediaItem sourceItem) {
        // This window owns every dialog opened during the paste, including those shown later from
        // the asynchronous callbacks.
        Window activeWindow = ComponentUtils.getWindow(event);
        // retrieve descriptive metadata for source item
        final Clip sourceMetadata;
        try {
            sourceMetadata = mediaContext.getMetadata((MediaInput) sourceItem);
        } catch (IOException e) {
            logger.error("Error extracting descriptive metadata for source item {}.",
                LogFormatter.describe((Object) sourceItem), e);
            MessageDialogs.showMessage(activeWindow,
                Resources.formatText("PasteMetadataDialog.ErrorDialog.ExtractDescriptiveMetadataFailed.Message",
                    sourceItem.getName()),
                Resources.getString("PasteMetadataDialog.ErrorDialog.ExtractDescriptiveMetadataFailed.Title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A null or empty source gives nothing to copy, so the paste stops before any target is
        // examined.
        if (sourceMetadata == null || sourceMetadata.isEmpty()) {
            logger.warn("Cannot paste metadata from source {} because it has none.",
                LogFormatter.describe((Object) sourceItem));
            MessageDialogs.showMessage(activeWindow,
                Resources.formatText("PasteMetadataDialog.WarningDialog.NoDescriptiveMetadataWarning.Message",
                    sourceItem.getName()),
                Resources.getString("PasteMetadataDialog.WarningDialog.NoDescriptiveMetadataWarning.Title"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        // retrieve content type for source item
        final MediaContent sourceType;
        try {
            sourceType = sourceItem.getContentType();
        } catch (IOException e) {
            logger.error("Error obtaining content type for source item {}.",
                LogFormatter.describe((Object) sourceItem), e);
            MessageDialogs.showMessage(activeWindow,
                Resources.formatText("PasteMetadataDialog.ErrorDialog.GetContentTypeFailed.Message",
                    sourceItem.getName()),
                Resources.getString("PasteMetadataDialog.ErrorDialog.GetContentTypeFailed.Title"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The source must be audio, video or image, the same rule that is applied to each target.
        if (!isSupportedType(sourceType)) {
            logger.warn("Content type {} of item {} not supported.",
                sourceType.toString(),
                LogFormatter.describe((Object) sourceItem));
            MessageDialogs.showMessage(activeWindow,
                Resources.formatText("PasteMetadataDialog.WarningDialog.ContentTypeNotSupported.Message",
                    sourceItem.getName()),
                Resources.getString("PasteMetadataDialog.WarningDialog.ContentTypeNotSupported.Title"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // filled from a parallel stream, hence concurrent collections
        final Set<MediaItem> notWritableItems = Sets.newConcurrentHashSet();
        final Set<MediaItem> notSupportedItems = Sets.newConcurrentHashSet();
        final Map<MediaItem, Throwable> erroneousItems = Maps.newConcurrentMap();
        // Maps each target node to its content type and its current metadata. applyMetadata later
        // changes that metadata object in place before saving it.
        final Map<MediaItemNode, Pair<MediaContent, Clip>> metadataByItem = Maps.newConcurrentMap();
        // Selection entries that are not MediaItemNode are skipped without landing in any group.
        // They still count in the selection size that reportInvalidItems uses to work out the
        // success count.
        StreamSupport.stream(dataSource.selection().spliterator(), true)
            .filter(n -> n instanceof MediaItemNode)
            .map(n -> (MediaItemNode) n)
            .forEach(n -> {
                MediaItem item = n.getItem();
                // The checks run in order (writable, metadata loaded, type read, type supported),
                // and the first failing check decides the item's group. An item therefore lands in
                // at most one group or in metadataByItem.
                if (!item.isWritable()) {
                    notWritableItems.add(item);
                    return;
                }
                final Clip itemMetadata;
                try {
                    itemMetadata = mediaContext.loadMetadata(item, Clip.class);
                } catch (IOException e) {
                    logger.error("Error extracting descriptive metadata for item {}",
                        LogFormatter.describe((Object) item), e);
                    erroneousItems.put(item, e);
                    return;
                }
                final MediaContent itemType;
                try {
                    itemType = item.getContentType();
                } catch (IOException e) {
                    logger.error("Error obtaining item type for item {}", LogFormatter.describe((Object) item), e);
                    erroneousItems.put(item, e);
                    return;
                }
                if (!isSupportedType(itemType)) {
                    notSupportedItems.add(item);
                    return;
                }
                metadataByItem.put(n, Pair.of(itemType, itemMetadata));
            });

        // With no valid target the field dialog is skipped. If every group is also empty, for
        // example because nothing selected was a MediaItemNode, the method returns without showing
        // any message.
        if (metadataByItem.isEmpty()) {
            reportInvalidItems(activeWindow, notWritableItems, notSupportedItems, erroneousItems);
            return;
        }

        // show task UI
        FieldSelection fieldSelection = (FieldSelection) pasteTaskFactory.createTask()
            .withActionContext(actionContext)
            .withWindow(activeWindow)
            .withMetadata(metadataByItem)
            .withSourceItem(sourceItem)
            .build()
            .execute();

        // apply selected fields if not canceled
        if (fieldSelection == null) {
            // A null result means the user cancelled the field selection, and nothing is written.
            return;
        }
        // The maximum equals the number of valid targets, because applyMetadata advances the
        // dialog once per target. Cancelling only sets a flag that is checked between targets.
        final ProgressDialog dialog = new ProgressDialog(activeWindow, Resources.getString("PasteMetadataDialog.ProgressDialog" +
            ".ApplyMetadataChanges.Title"));
        dialog.setCancelable(true);
        dialog.setCancelHandler(dialog::cancel);
        dialog.setModal(true);
        dialog.setMaximum(metadataByItem.size());
        dialog.setLabel(Resources.getString("PasteMetadataDialog.ProgressDialog.ApplyMetadataChanges.Label"));
        dialog.open();
        // Writing runs first, and publishing runs in a second step only after writing completes.
        // As chained here, a publishing failure shows the publish warning instead of the
        // invalid-items report. A failure while writing, including the IllegalStateException for
        // an unknown field, reaches reportPasteError.
        AsyncRunner.supply(
            () -> applyMetadata(sourceMetadata, fieldSelection, metadataByItem, erroneousItems, dialog)
        ).thenCompose(
            changed -> AsyncRunner
                .supply(() -> {
                    publishChanges(changed);
                    // The changed set is returned only so the chain can continue; the report that
                    // follows does not use it.
                    return changed;
                })
                .thenAccept(any -> reportInvalidItems(activeWindow, notWritableItems, notSupportedItems, erroneousItems))
                .exceptionally(e -> {
                    reportPublishError(activeWindow, changed, e);
                    return null;
                })
        ).exceptionally(e -> {
            reportPasteError(activeWindow, sourceItem, metadataByItem.keySet(), e);
            return null;
        });
    }

    /**
     * Returns the items whose metadata was written. On cancellation it returns the items written
     * so far, and the remaining targets are neither written nor recorded as errors. Write failures
     * are added to the concurrent erroneousItems map, which is why that map is shared with the
     * parallel collection phase.
     */
    private Set<MediaItem> applyMetadata(
        Clip sourceMetadata,
        FieldSelection fieldSelection,
        Map<MediaItemNode, Pair<MediaContent, Clip>> metadataByItem,
        Map<MediaItem, Throwable> erroneousItems,
        ProgressDialog dialog) {
        // A plain set is enough here because only this loop's thread adds to it.
        final Set<MediaItem> changed = Sets.newHashSet();
        for (Map.Entry<MediaItemNode, Pair<MediaContent, Clip>> en : metadataByItem.entrySet()) {
            if (dialog.isCanceled()) {
                return changed;
            }
            final MediaContent itemType = en.getValue().first;
            final Clip itemMetadata = en.getValue().second;
            final MediaItem item = en.getKey().getItem();

            // Two markers are treated as the same if their names and comments compare equal under
            // LineSeparators.compare with the false flag, and their positions compare equal.
            final BiPredicate<Marker, Marker> markerComparator =
                (target, source) -> LineSeparators.compare(target.getName(), source.getName(), false) == 0 &&
                    LineSeparators.compare(target.getComment(), source.getComment(), false) == 0 &&
                    target.comparePosition(source) == 0;

            // The lambda below cannot assign to a local variable, so the flag is kept in a mutable
            // holder.
            AtomicBoolean hasChanges = new AtomicBoolean();

            // build options for the metadata to apply
            final CopyOptionsBuilder newMetadataBuilder = CopyOptions.builder()
                .copyAll(false)
                .keepExisting(true)
                .mergeLists(true);
            fieldSelection.getValues().forEach((k, v) -> {
                // A field is skipped if the target's media kind does not support it or if it was
                // not selected. Both tests must pass before the field counts as a change.
                if (!k.supports(itemType.getKind())) {
                    return;
                }
                if (!v) {
                    return;
                }
                switch (k) {
                case TITLE:
                    newMetadataBuilder.title(true);
                    // A selected scalar field marks the target as changed even if the source and
                    // target values are already equal, so the target is still written.
                    hasChanges.compareAndSet(false, true);
                    break;
                case DESCRIPTION:
                    newMetadataBuilder.description(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case RATING:
                    newMetadataBuilder.rating(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case INOUT:
                    newMetadataBuilder.inPoint(true);
                    newMetadataBuilder.outPoint(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case MARKERS:
                    // Markers and subclips are not handled by the builder. Missing entries are
                    // added directly to itemMetadata, and the two are told apart by type:
                    // "default" for markers, "subclip" for subclips. For example, if the source
                    // has A(default) and B(subclip) and the target has A, MARKERS adds nothing and
                    // SUBCLIPS adds B.
                    if (addMissingEntries(sourceMetadata, itemMetadata,
                        rpm -> "default".equalsIgnoreCase(rpm.getType()),
                        markerComparator,
                        Clip::getMarkers,
                        Clip::addMarker)
                    ) {
                        hasChanges.compareAndSet(false, true);
                    }
                    break;
                case SUBCLIPS:
                    if (addMissingEntries(sourceMetadata, itemMetadata,
                        rpm -> "subclip".equalsIgnoreCase(rpm.getType()),
                        markerComparator,
                        Clip::getMarkers,
                        Clip::addMarker)
                    ) {
                        hasChanges.compareAndSet(false, true);
                    }
                    break;
                case TAGS:
                    // Tags use no type filter and plain equality, so every source tag missing from
                    // the target is added.
                    if (addMissingEntries(sourceMetadata, itemMetadata,
                        null, Tag::equals,
                        Clip::getTags, Clip::addTags)) {
                        hasChanges.compareAndSet(false, true);
                    }
                    break;
                case REEL:
                    newMetadataBuilder.reel(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case SCENE:
                    newMetadataBuilder.scene(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case SHOT:
                    newMetadataBuilder.shot(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case TAKE:
                    newMetadataBuilder.take(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case ANGLE:
                    newMetadataBuilder.angle(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case CAMERA:
                    newMetadataBuilder.camera(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case LUTS:
                    newMetadataBuilder.luts(true);
                    newMetadataBuilder.lutParameters(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                case POSTERFRAME:
                    newMetadataBuilder.posterFrame(true);
                    hasChanges.compareAndSet(false, true);
                    break;
                default:
                    // This is thrown inside the forEach lambda, so it ends applyMetadata for all
                    // remaining targets and fails the background step.
                    throw new IllegalStateException("Field " + k + " not supported");
                }
            });

            // Only targets with at least one applied field are copied into and saved. Entries
            // added by addMissingEntries are already in itemMetadata before copyFrom runs.
            if (hasChanges.get()) {
                // apply new metadata to target descriptive metadata
                itemMetadata.copyFrom(sourceMetadata, newMetadataBuilder.build());
                try {
                    mediaContext.setMetadata(item, itemMetadata);
                    changed.add(item);
                } catch (IOException e) {
                    logger.error("Error setting descriptive metadata for target item {}.",
                        LogFormatter.describe((Object) item), e);
                    // A failed write is recorded, and the loop goes on with the next target.
                    erroneousItems.put(item, e);
                }
            }
            // The dialog advances for every target that is processed, whether or not it was
            // written.
            dialog.advance(1);
        }
        return changed;
    }

    private void publishChanges(Set<MediaItem> changedItems) {
        // When nothing was written, no change notification is published.
        if (changedItems.isEmpty()) {
            return;
        }
        publisher.publishChanged(changedItems);
    }

    private void reportPublishError(Window window, Collection<MediaItem> changedItems, Throwable e) {
        // By the time this runs the metadata has already been saved; only the change notification
        // failed, which is why the user sees a warning rather than an error.
        logger.error("Error publishing descriptive metadata changes for items [{}].",
            LogFormatter.describe((Object) changedItems), e);
        // show an informational warning that metadata was changed but GUI could not be notified of it
        MessageDialogs.showMessage(window,
            Resources.getString("PasteMetadataDialog.WarningDialog.PublishChangedEventWarning.Message"),
            Resources.getString("PasteMetadataDialog.WarningDialog.PublishChangedEventWarning.Title"),
            JOptionPane.WARNING_MESSAGE);
    }

    private void reportInvalidItems(
        Window window,
        Collection<MediaItem> notWritableItems,
        Collection<MediaItem> notSupportedItems,
        Map<MediaItem, Throwable> erroneousItems) {
        // The success count is the selection size minus the three group sizes. For example, with
        // 10 selected, 2 not writable, 1 unsupported and 1 failed, the message reports 6 pasted.
        if (!notWritableItems.isEmpty() || !notSupportedItems.isEmpty() || !erroneousItems.isEmpty()) {
            logger.warn("{} not writable, {} not supported, {} errors",
                notWritableItems.size(),
                notSupportedItems.size(),
                erroneousItems.size());
            MessageDialogs.showMessage(
                window,
                Resources.formatText("PasteMetadataDialog.WarningDialog.InvalidItems.Message",
                    dataSource.selection().size() - (notWritableItems.size() + notSupportedItems.size() + erroneousItems.size()),
                    notWritableItems.size(),
                    notSupportedItems.size(),
                    erroneousItems.size()),
                Resources.getString("PasteMetadataDialog.WarningDialog.InvalidItems.Title"),
                JOptionPane.WARNING_MESSAGE
            );
        }
    }

    private void reportPasteError(
        Window window,
        MediaItem source,
        Collection<MediaItemNode> targetItems,
        Throwable t) {
        // Logs all target nodes because the failure may have happened partway through, after some
        // targets were already written.
        logger.error("Error pasting descriptive metadata for items [{}].", LogFormatter.describe((Object) targetItems), t);
        MessageDialogs.showMessage(window,
            Resources.formatText("PasteMetadataDialog.ErrorDialog.PasteMetadata.Message",
                source.getName()),
            Resources.getString("PasteMetadataDialog.ErrorDialog.PasteMetadata.Title"),
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Whether this action supports pasting descriptive metadata from given {@link MediaContent} type.
     *
     * @param typeValue type to check support for
     *
     * @return true if paste action supports given type, false otherwise
     */
    private boolean isSupportedType(MediaContent typeValue) {
        // The set is rebuilt on every call. Only the AUDIO, VIDEO and IMAGE kinds are accepted.
        Set<MediaKind> supported = Sets.newHashSet(
            MediaKind.AUDIO,
            MediaKind.VIDEO,
            MediaKind.IMAGE
        );
        return supported.contains(typeValue.getKind());
    }

    /**
     * Add missing entries from source to destination metadata which match given type and predicate.
     *
     * @param sourceDescriptive source metadata to extract entries from
     * @param targetDescriptive target metadata to ensure entries exist on
     * @param typeMatcher       predicate used to filter entries by type, can be null to be ignored
     * @param equals            predicate to check if entries are equal
     * @param accessorGetter    accessor to retrieve collection from metadata
     * @param accessorSetter    setter to set missing entries
     * @param <E>               type of entries
     *
     * @return true if metadata was changed, false otherwise
     */
    private <E> boolean addMissingEntries(
        Clip sourceDescriptive,
        Clip targetDescriptive,
        @Nullable Predicate<E> typeMatcher,
        BiPredicate<E, E> equals,
        Function<Clip, Collection<E>> accessorGetter,
        BiConsumer<Clip, E> accessorSetter) {
        // find candidate entries to add
        final Set<E> entriesToAdd =
            accessorGetter.apply(sourceDescriptive).stream()
                .filter(marker -> typeMatcher == null || typeMatcher.test(marker))
                .filter(marker ->
                    accessorGetter.apply(targetDescriptive).stream()
                        .filter(rpm -> typeMatcher == null || typeMatcher.test(rpm))
                        .noneMatch(rpm -> equals.test(marker, rpm))
                )
                .collect(Collectors.toSet());
        // Each source entry that passes the filter is compared with every target entry that passes
        // the same filter, and only entries with no match are kept. The comparison uses the
        // target's state before anything is added. Collecting into a Set merges source entries
        // that are equal under their own equals and hashCode.
        if (entriesToAdd.isEmpty()) {
            // nothing to do
            return false;
        }
        // add entries to target descriptive metadata
        entriesToAdd.forEach(element -> accessorSetter.accept(targetDescriptive, element));
        return true;
    }

    private void pasteFromItems(final ActionEvent actionEvent, Collection<MediaItem> selectedItems) {
        // The dialog's maximum is the number of source items, because buildExport advances it once
        // per item, including items it skips.
        final ProgressDialog shutdownDialog = new ProgressDialog(ComponentUtils.getWindow(actionEvent), Resources.getString("PasteMetadataDialog.ProgressDialog.ReadingMetadata.Title"));
        shutdownDialog.setLabel(Resources.getString("PasteMetadataDialog.ProgressDialog.ReadingMetadata.Label"));
        shutdownDialog.setCancelable(true);
        shutdownDialog.setCancelHandler(shutdownDialog::cancel);
        shutdownDialog.setModal(true);
        shutdownDialog.setMaximum(selectedItems.size());
        shutdownDialog.open();
        // buildExport runs on a background thread. Its document is passed on only if the user did
        // not cancel, in which case buildExport has returned null.
        AsyncRunner.supply(() -> buildExport(selectedItems, shutdownDialog)).thenAccept(
            n -> {
                if (shutdownDialog.isCanceled()) {
                    return;
                }
                ActionContext current = actionContext;
                // A child context binds this action's data source and the built document, so that
                // the import action it provides works on them.
                current = current.createChild().withModules(binder -> {
                    binder.bind(ActionDataSource.class, () -> dataSource);
                    binder.bind(Document.class, () -> n);
                });
                current.getAction(MetadataImportAction.class).actionPerformed(actionEvent);
            });
    }

    /**
     * Returns null as soon as cancellation is seen. Otherwise every item with readable metadata
     * adds one element under the root element.
     */
    private Document buildExport(Collection<MediaItem> selectedItems, final ProgressDialog shutdownDialog) {
        LookAndFeelGuard.check();
        final Element rootNode = new Element("descriptive-metadata-export");
        for (final MediaItem item : selectedItems) {
            if (shutdownDialog.isCanceled()) {
                return null;
            }
            Clip itemMetadata = null;
            try {
                itemMetadata = mediaContext.getMetadata((MediaInput) item);
            } catch (IOException e) {
                logger.warn("Could not obtain descriptive metadata for item {}", LogFormatter.describe((Object) item), e);
            }
            // Items whose metadata is null or could not be read are left out of the export, but
            // the dialog still advances for them.
            if (itemMetadata == null) {
                shutdownDialog.advance(1);
                continue;
            }
            try {
                // If the context info cannot be set, the item is still exported, only without that
                // context.
                itemMetadata.setContextInfo(new ContextInfo(item.getPath(), item.getVolume(), item.getLocation()));
            } catch (IOException e) {
                logger.warn("Could not update context info for item {}", LogFormatter.describe((Object) item), e);
            }
            Element thumbnailExportNode = mediaContext.toElement(itemMetadata);
            rootNode.addContent(thumbnailExportNode);
            shutdownDialog.advance(1);
        }
        return new Document(rootNode);
    }

    @Override
    public void changed(MediaSelection oldSelection, MediaSelection newSelection) {
        // The old selection is ignored; the enabled state depends only on the new selection and
        // the current clipboard.
        updateEnabled(newSelection);
    }

    private void updateEnabled(MediaSelection<T> selection) {
        // The action is disabled first, so every early return below leaves it disabled.
        setEnabled(false);
        // sourceItems can be null only when this runs before the field initializer, as from inside
        // a superclass constructor. In that case the action just stays disabled.
        if (sourceItems == null) {
            return;
        }
        sourceItems.clear();
        // check if we have file data available on clipboard
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();
        // The action is enabled only when the clipboard offers a Java file list.
        if (selection == null || clipboard == null || !clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
            return;
        }
        final List<File> selectedFiles = Lists.newArrayList();
        try {
            List<File> files = (List<File>) clipboard.getData(DataFlavor.javaFileListFlavor);
            if (files == null) {
                return;
            }
            selectedFiles.addAll(files);
        } catch (UnsupportedFlavorException | IOException e) {
            logger.debug("Error obtaining file data from clipboard.", e);
            return;
        }
        // Only entries that are regular files and can be turned into items are kept. Collecting
        // through a Set drops items that are equal to each other.
        sourceItems.addAll(
            selectedFiles.stream()
                .filter(Objects::nonNull)
                .filter(File::isFile)
                .map(file -> {
                    try {
                        return IndexStore.createItem(file);
                    } catch (IOException e) {
                        logger.debug("Error creating item from clipboard file data.", e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet())
        );
        // The action needs a non-empty selection and at least one source. With exactly one source,
        // the selection's lead must also be a MediaItemNode. For example, one clipboard file with
        // a lead that is not a MediaItemNode leaves the action disabled, while two files enable it
        // whatever the lead is.
        boolean hasReelOrMultiSelection =
            selection.getLead() instanceof MediaItemNode || this.sourceItems.size() > 1;
        setEnabled(!selection.isEmpty() && !this.sourceItems.isEmpty() && hasReelOrMultiSelection);
    }
}
