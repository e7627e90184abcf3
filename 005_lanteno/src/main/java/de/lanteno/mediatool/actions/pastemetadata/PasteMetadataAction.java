/*
 * Pastes descriptive metadata from one clipboard file onto the selected browse items. When several
 * files are on the clipboard, it instead reads their metadata into an XML document and hands that
 * to MetadataImportAction. Each selection change rebuilds pendingItems from the system clipboard
 * and sets the enabled state, and actionPerformed then picks the paste or export path by how many
 * items are pending. The paste path checks the source and sorts the selection in a parallel stream
 * into usable targets and skipped items. It then asks the user for fields through a
 * PasteMetadataSession, and writes and publishes the changes in background tasks behind a progress
 * dialog.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionModel;
import de.lanteno.base.CacheRecord;
import de.lanteno.base.LineSeparators;
import de.lanteno.item.ClientContext;
import de.lanteno.item.Digest;
import de.lanteno.item.ItemReference;
import de.lanteno.item.MediaItem;
import de.lanteno.item.create.ItemFactory;
import de.lanteno.logging.LogFormat;
import de.lanteno.media.components.cache.ClipMetadata;
import de.lanteno.media.components.cache.ContextInfo;
import de.lanteno.media.components.cache.ItemId;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.PasteOptions;
import de.lanteno.media.components.cache.PasteOptionsBuilder;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionEnabledAction;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.metadata.imports.MetadataImportAction;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.swing.worker.BackgroundTasks;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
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
 * T is the element type of the selection model; selected elements are only acted on when they are
 * BrowseItem instances.
 */
public class PasteMetadataAction<T> extends SelectionEnabledAction {

    private static final Logger log = LoggerFactory.getLogger(PasteMetadataAction.class);

    /**
     * Reads source and target metadata, writes the merged result back, and turns metadata into XML
     * elements for export.
     */
    private final MediaItemService metadataManager;

    /**
     * Receives the set of items whose metadata was written, once all writes of one paste have
     * finished.
     */
    private final ProviderRegistry itemPublisher;

    /**
     * Yields a fresh dialog session for each paste, so no dialog inputs carry over between pastes.
     */
    private final PasteMetadataSessionFactory sessionFactory;

    /**
     * Items built from the files on the system clipboard, cleared and refilled by
     * updateEnabledState on every selection change and read by actionPerformed, so they reflect
     * the clipboard as of the last selection change rather than as of the click.
     */
    private final List<MediaItem> pendingItems = Lists.newArrayList();

    @Inject
    public PasteMetadataAction(final String id,
                               final SelectionModel<T> model,
                               final Application listener,
                               final MediaItemService metadataManager,
                               final ProviderRegistry itemPublisher,
                               final PasteMetadataSessionFactory sessionFactory) {
        super(id, model, listener);
        this.metadataManager = metadataManager;
        this.itemPublisher = itemPublisher;
        this.sessionFactory = sessionFactory;
        // Sets the initial enabled state and pendingItems from the current selection and
        // clipboard; all fields are assigned by this point.
        updateEnabled(null, model.selection());
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Exactly one clipboard item is a paste source; any other count, including zero if the
        // action is triggered while disabled, goes to export. Under the enabled rule, a single
        // item only gets here when the selection lead is a BrowseItem.
        if (pendingItems.size() == 1) {
            pasteMetadata(e, pendingItems.get(0));
        } else {
            exportMetadata(e, pendingItems);
        }
    }

    /**
     * Validates the source in four steps: metadata readable, metadata non-empty, content type
     * readable, and category audio, video or image. Each failure shows a dialog and returns before
     * any target is touched.
     */
    private void pasteMetadata(final ActionEvent e,
                               final MediaItem sourceItem) {
        Window window = EventWindows.windowFor(e);
        ClipMetadata sourceMetadata;
        try {
            sourceMetadata = metadataManager.getDescriptiveMetadata((ItemReference) sourceItem);
        } catch (IOException ex) {
            log.error("Error extracting descriptive metadata for source item {}.", LogFormat.describe((Object) sourceItem), ex);
            OptionDialog.showMessageTitled(window,
                    Resources.getFormatted("PasteMetadataDialog.ErrorDialog.ExtractDescriptiveMetadataFailed.Message", sourceItem.getDisplayName()),
                    Resources.getMessage("PasteMetadataDialog.ErrorDialog.ExtractDescriptiveMetadataFailed.Title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (sourceMetadata == null || sourceMetadata.isEmpty()) {
            log.warn("Cannot paste metadata from source {} because it has none.", LogFormat.describe((Object) sourceItem));
            OptionDialog.showMessageTitled(window,
                    Resources.getFormatted("PasteMetadataDialog.WarningDialog.NoDescriptiveMetadataWarning.Message", sourceItem.getDisplayName()),
                    Resources.getMessage("PasteMetadataDialog.WarningDialog.NoDescriptiveMetadataWarning.Title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        final Digest sourceContentType;
        try {
            sourceContentType = sourceItem.getContentType();
        } catch (IOException ex) {
            log.error("Error obtaining content type for source item {}.", LogFormat.describe((Object) sourceItem), ex);
            OptionDialog.showMessageTitled(window,
                    Resources.getFormatted("PasteMetadataDialog.ErrorDialog.GetContentTypeFailed.Message", sourceItem.getDisplayName()),
                    Resources.getMessage("PasteMetadataDialog.ErrorDialog.GetContentTypeFailed.Title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!isSupportedType(sourceContentType)) {
            log.warn("Content type {} of item {} not supported.", sourceContentType.toString(), LogFormat.describe((Object) sourceItem));
            OptionDialog.showMessageTitled(window,
                    Resources.getFormatted("PasteMetadataDialog.WarningDialog.ContentTypeNotSupported.Message", sourceItem.getDisplayName()),
                    Resources.getMessage("PasteMetadataDialog.WarningDialog.ContentTypeNotSupported.Title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // filled from a parallel stream, so the collections must be thread-safe
        final Collection<MediaItem> windowsNotWritable = Collections.synchronizedSet(Sets.newHashSet());
        final Collection<MediaItem> typesNotSupported = Collections.synchronizedSet(Sets.newHashSet());
        final Map<MediaItem, Throwable> errors = Collections.synchronizedMap(Maps.newHashMap());
        final Map<BrowseItem, CacheRecord<Digest, ClipMetadata>> mapping = Collections.synchronizedMap(Maps.newHashMap());
        // Each selected BrowseItem lands in exactly one of windowsNotWritable, errors,
        // typesNotSupported or mapping; selection entries that are not BrowseItem instances land
        // in none of them.
        StreamSupport.stream(model.selection().spliterator(), true)
                .filter(item -> item instanceof BrowseItem)
                .map(item -> (BrowseItem) item)
                .forEach(browseItem -> {
                    final MediaItem item = browseItem.getItem();
                    // skip items that are not writable
                    if (!item.isWritable()) {
                        windowsNotWritable.add(item);
                        return;
                    }
                    ClipMetadata metadata;
                    try {
                        metadata = metadataManager.getMetadata(item, ClipMetadata.class);
                    } catch (IOException ex) {
                        log.error("Error extracting descriptive metadata for item {}", LogFormat.describe((Object) item), ex);
                        errors.put(item, ex);
                        return;
                    }
                    // Check type (only audio, video and image supported)
                    Digest contentType;
                    try {
                        contentType = item.getContentType();
                    } catch (IOException ex) {
                        log.error("Error obtaining item type for item {}", LogFormat.describe((Object) item), ex);
                        errors.put(item, ex);
                        return;
                    }
                    if (!isSupportedType(contentType)) {
                        typesNotSupported.add(item);
                        return;
                    }
                    // Keeps the target's content type next to its metadata, so
                    // applyMetadataChanges can skip fields that don't apply to that category
                    // without reading the type again.
                    mapping.put(browseItem, CacheRecord.of(contentType, metadata));
                });
        // With no usable target, report the skipped counts, if any, and stop before opening the
        // dialog.
        if (mapping.isEmpty()) {
            showSkippedItems(window, windowsNotWritable, typesNotSupported, errors);
            return;
        }
        // The dialog gets the usable targets and the source item; its result is the per-field
        // choice of what to paste.
        PasteSelection selection = (PasteSelection) sessionFactory.createSession()
                .setListener(injector)
                .setWindow(window)
                .setMapping(mapping)
                .setItem(sourceItem)
                .showDialog()
                .getResult();
        // A null result ends the paste without writing anything.
        if (selection == null) {
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(window, Resources.getMessage("PasteMetadataDialog.ProgressDialog.ApplyMetadataChanges.Title"));
        progressDialog.setCancelable(true);
        progressDialog.setCancelHandler(progressDialog::cancel);
        progressDialog.setProgressVisible(true);
        // One progress step per usable target, matching the single increment at the end of each
        // loop pass in applyMetadataChanges.
        progressDialog.setMaximum(mapping.size());
        progressDialog.setLabel(Resources.getMessage("PasteMetadataDialog.ProgressDialog.ApplyMetadataChanges.Label"));
        progressDialog.open();
        // Writing runs in one background task, and publishing runs in a second task that starts
        // only after the first completes with the changed set. If writing throws, the outer
        // exceptionally shows the paste error; if publishing throws, the inner one shows the
        // publish error and the skipped-items report is not shown. Single-item write failures are
        // not exceptions here: they go into errors and appear in the skipped-items report.
        BackgroundTasks.supply(() -> applyMetadataChanges(sourceMetadata, selection, mapping, errors, progressDialog))
                .thenCompose(changed -> BackgroundTasks.supply(() -> {
                    publishChanges(changed);
                    return changed;
                })
                        .thenAccept(done -> showSkippedItems(window, windowsNotWritable, typesNotSupported, errors))
                        .exceptionally(ex -> {
                            showPublishError(window, changed, ex);
                            return null;
                        }))
                .exceptionally(ex -> {
                    showPasteError(window, sourceItem, mapping.keySet(), ex);
                    return null;
                });
    }

    /**
     * Applies the chosen fields from the source to each target in turn and returns the items
     * actually written. Scalar fields become flags on one PasteOptions request that applyFrom
     * applies together, while tags, markers and subclips are added straight into the target
     * metadata. A target is written only if a selected field applies to its category, and for
     * tags, markers and subclips only if something new was added. On cancel the items written so
     * far are returned and still published.
     */
    private Set<MediaItem> applyMetadataChanges(final ClipMetadata sourceMetadata,
                                                final PasteSelection selection,
                                                final Map<BrowseItem, CacheRecord<Digest, ClipMetadata>> mapping,
                                                final Map<MediaItem, Throwable> errors,
                                                final ProgressDialog progressDialog) {
        Set<MediaItem> changed = Sets.newHashSet();
        for (Map.Entry<BrowseItem, CacheRecord<Digest, ClipMetadata>> mapEntry : mapping.entrySet()) {
            if (progressDialog.isCanceled()) {
                return changed;
            }
            final Digest targetContentType = mapEntry.getValue().first;
            final ClipMetadata targetMetadata = mapEntry.getValue().second;
            final MediaItem targetItem = mapEntry.getKey().getItem();
            // to filter out identical markers
            final BiPredicate<Marker, Marker> sameAs = (marker1, marker2) ->
                    LineSeparators.compare(marker1.getLabel(), marker2.getLabel(), false) == 0 &&
                            LineSeparators.compare(marker1.getDescription(), marker2.getDescription(), false) == 0 &&
                            marker1.compareTime(marker2) == 0;
            // An AtomicBoolean because the lambda below cannot assign a local variable; it records
            // whether this target needs writing.
            AtomicBoolean changedFlag = new AtomicBoolean();
            // These fixed options are shared by every target; the per-field flags set below decide
            // which fields applyFrom takes from the source.
            PasteOptionsBuilder pasteMetadataRequest = PasteOptions.builder()
                    .overwriteAll(false)
                    .keepTargetValues(true)
                    .skipEmptyValues(true);
            selection.getFields().forEach((field, selected) -> {
                // Fields whose appliesTo rejects the target's category are skipped even when
                // selected, so a mixed selection of audio, video and images gets only the fields
                // each can take.
                if (!field.appliesTo(targetContentType.getCategory())) {
                    return;
                }
                if (!selected) {
                    return;
                }
                switch (field) {
                    case TITLE:
                        pasteMetadataRequest.title(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case DESCRIPTION:
                        pasteMetadataRequest.description(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case RATING:
                        pasteMetadataRequest.rating(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case REEL:
                        pasteMetadataRequest.reel(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case SCENE:
                        pasteMetadataRequest.scene(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case SHOT:
                        pasteMetadataRequest.shot(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case TAKE:
                        pasteMetadataRequest.take(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case ANGLE:
                        pasteMetadataRequest.angle(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case CAMERA:
                        pasteMetadataRequest.camera(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case LUTS:
                        pasteMetadataRequest.lut(true);
                        pasteMetadataRequest.lutSettings(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case TAGS:
                        // Tags use no filter and plain equals, so every source tag not already on
                        // the target is added; the flag is set only if at least one was added.
                        if (applyMatchingFields(
                                sourceMetadata,
                                targetMetadata,
                                null,
                                ItemId::equals,
                                ClipMetadata::getTags,
                                (clipMetadata, itemId) -> clipMetadata.addTags(itemId))) {
                            changedFlag.compareAndSet(false, true);
                        }
                        break;
                    case INOUT:
                        pasteMetadataRequest.inPoint(true);
                        pasteMetadataRequest.outPoint(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    case MARKERS:
                        // Markers and subclips both live in getMarkers and are told apart by type,
                        // default or subclip, ignoring case. Each case adds only those source
                        // markers of its type with no sameAs match among the target markers of
                        // that type.
                        if (applyMatchingFields(
                                sourceMetadata,
                                targetMetadata,
                                m -> "default".equalsIgnoreCase(m.getType()),
                                sameAs,
                                ClipMetadata::getMarkers,
                                ClipMetadata::addMarker)) {
                            changedFlag.compareAndSet(false, true);
                        }
                        break;
                    case SUBCLIPS:
                        if (applyMatchingFields(
                                sourceMetadata,
                                targetMetadata,
                                m -> "subclip".equalsIgnoreCase(m.getType()),
                                sameAs,
                                ClipMetadata::getMarkers,
                                ClipMetadata::addMarker)) {
                            changedFlag.compareAndSet(false, true);
                        }
                        break;
                    case POSTERFRAME:
                        pasteMetadataRequest.posterFrame(true);
                        changedFlag.compareAndSet(false, true);
                        break;
                    // Throws for any field without a case; the exception escapes the background
                    // task and ends in showPasteError, leaving targets processed earlier already
                    // written.
                    default:
                        throw new IllegalStateException("Field " + field + " not supported");
                }
            });
            // applyFrom runs after the loop over fields, so tags and markers added above are
            // already in targetMetadata when it is merged and written.
            if (changedFlag.get()) {
                targetMetadata.applyFrom(sourceMetadata, pasteMetadataRequest.build());
                try {
                    metadataManager.setDescriptiveMetadata(targetItem, targetMetadata);
                    changed.add(targetItem);
                } catch (IOException ex) {
                    log.error("Error setting descriptive metadata for target item {}.", LogFormat.describe((Object) targetItem), ex);
                    errors.put(targetItem, ex);
                }
            }
            // Counts every target, written or not, so the bar reaches mapping.size() unless
            // cancelled.
            progressDialog.increment(1);
        }
        return changed;
    }

    /**
     * An empty set, e.g. after cancelling before the first write, publishes nothing.
     */
    private void publishChanges(final Set<MediaItem> changed) {
        if (!changed.isEmpty()) {
            itemPublisher.publishChanged(changed);
        }
    }

    private void showPublishError(final Window window,
                                  final Collection<MediaItem> items,
                                  final Throwable t) {
        log.error("Error publishing descriptive metadata changes for items [{}].", LogFormat.describe((Object) items), t);
        OptionDialog.showMessageTitled(window,
                Resources.getMessage("PasteMetadataDialog.WarningDialog.PublishChangedEventWarning.Message"),
                Resources.getMessage("PasteMetadataDialog.WarningDialog.PublishChangedEventWarning.Title"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Reports only when something was skipped, and errors also holds write failures added by
     * applyMetadataChanges. The first count is the selection size minus the skipped items: 10
     * selected with 2 not writable, 1 unsupported and 0 errors gives 7. Targets left unchanged and
     * entries that are not BrowseItem instances are included in that first count.
     */
    private void showSkippedItems(final Window window,
                                  final Collection<MediaItem> windowsNotWritable,
                                  final Collection<MediaItem> typesNotSupported,
                                  final Map<MediaItem, Throwable> errors) {
        if (!windowsNotWritable.isEmpty() || !typesNotSupported.isEmpty() || !errors.isEmpty()) {
            log.warn("{} not writable, {} not supported, {} errors",
                    windowsNotWritable.size(), typesNotSupported.size(), errors.size());
            OptionDialog.showMessageTitled(window,
                    Resources.getFormatted("PasteMetadataDialog.WarningDialog.InvalidItems.Message",
                            model.selection().size() - (windowsNotWritable.size() + typesNotSupported.size() + errors.size()),
                            windowsNotWritable.size(),
                            typesNotSupported.size(),
                            errors.size()),
                    Resources.getMessage("PasteMetadataDialog.WarningDialog.InvalidItems.Title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private void showPasteError(final Window window,
                                final MediaItem sourceItem,
                                final Collection<BrowseItem> items,
                                final Throwable t) {
        log.error("Error pasting descriptive metadata for items [{}].", LogFormat.describe((Object) items), t);
        OptionDialog.showMessageTitled(window,
                Resources.getFormatted("PasteMetadataDialog.ErrorDialog.PasteMetadata.Message", sourceItem.getDisplayName()),
                Resources.getMessage("PasteMetadataDialog.ErrorDialog.PasteMetadata.Title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Only the category is compared, against a set built anew on each call.
     */
    private boolean isSupportedType(Digest contentType) {
        return Sets.newHashSet(ClientContext.AUDIO, ClientContext.VIDEO, ClientContext.IMAGE).contains(contentType.getCategory());
    }

    /**
     * Adds to the target each source element that passes predicate and has no equals match among
     * the target elements that pass it; a null predicate lets every element pass. The set is fully
     * collected before setter runs, so newly added elements take no part in the comparison, and
     * source elements that are equal by their own equals collapse into one. Example: with source
     * default markers A and B, and the target already holding one equal to A, only B is added and
     * true is returned.
     */
    private <E> boolean applyMatchingFields(final ClipMetadata sourceMetadata,
                                            final ClipMetadata targetMetadata,
                                            @Nullable Predicate<E> predicate,
                                            BiPredicate<E, E> equals,
                                            Function<ClipMetadata, Collection<E>> getter,
                                            BiConsumer<ClipMetadata, E> setter) {
        // filter in source items matching predicate
        Set<E> uniqueItems = getter.apply(sourceMetadata)
                .stream()
                .filter(item -> predicate == null || predicate.test(item))
                // drop items already present among the matching target items
                .filter(item -> getter.apply(targetMetadata)
                        .stream()
                        .filter(eItem -> predicate == null || predicate.test(eItem))
                        .noneMatch(eItem -> equals.test(item, eItem)))
                .collect(Collectors.toSet());
        if (uniqueItems.isEmpty()) {
            return false;
        }
        uniqueItems.forEach(item -> setter.accept(targetMetadata, item));
        return true;
    }

    /**
     * Reads metadata for every clipboard item in the background, then, unless cancelled, runs
     * MetadataImportAction in a child injector that binds this action's selection model and the
     * built document.
     */
    private void exportMetadata(ActionEvent e, Collection<MediaItem> items) {
        ProgressDialog progressDialog =
                new ProgressDialog(EventWindows.windowFor(e), Resources.getMessage("PasteMetadataDialog.ProgressDialog.ReadingMetadata.Title"));
        progressDialog.setLabel(Resources.getMessage("PasteMetadataDialog.ProgressDialog.ReadingMetadata.Label"));
        progressDialog.setCancelable(true);
        progressDialog.setCancelHandler(progressDialog::cancel);
        progressDialog.setProgressVisible(true);
        progressDialog.setMaximum(items.size());
        progressDialog.open();

        BackgroundTasks.supply(() -> buildExportDocument(items, progressDialog))
                .thenAccept(document -> {
                    // Cancelling makes buildExportDocument return null, so this check keeps a null
                    // document from reaching the import.
                    if (progressDialog.isCanceled()) {
                        return;
                    }
                    injector
                            .createChild()
                            .withModules(module -> {
                                module.bind(SelectionModel.class, () -> model);
                                module.bind(Document.class, () -> document);
                            })
                            .getInstance(MetadataImportAction.class)
                            .actionPerformed(e);
                });
    }

    /**
     * Builds one descriptive-metadata-export root with an element for each item that has metadata.
     * Items whose metadata can't be read or is null are left out but still advance the progress.
     * If the context info can't be built, the element is added without it. Returns null on cancel.
     */
    private Document buildExportDocument(final Collection<MediaItem> items, final ProgressDialog progressDialog) {
        Element root = new Element("descriptive-metadata-export");
        for (MediaItem item : items) {
            if (progressDialog.isCanceled()) {
                return null;
            }
            ClipMetadata metadata = null;
            try {
                metadata = metadataManager.getDescriptiveMetadata((ItemReference) item);
            } catch (IOException ex) {
                // ignore for now
                log.warn("Could not obtain descriptive metadata for item {}", LogFormat.describe((Object) item), ex);
            }
            if (metadata == null) {
                progressDialog.increment(1);
                continue;
            }
            try {
                metadata.setContextInfo(new ContextInfo(item.getPath(), item.getName(), item.getLocation()));
            } catch (IOException ex) {
                // ignore for now
                log.warn("Could not update context info for item {}", LogFormat.describe((Object) item), ex);
            }
            root.addContent(metadataManager.toElement(metadata));
            progressDialog.increment(1);
        }
        return new Document(root);
    }

    @Override
    public void updateEnabled(Selection previousSelection, Selection selection) {
        updateEnabledState(selection);
    }

    /**
     * Rebuilds pendingItems from the system clipboard and enables the action only for a non-empty
     * selection and at least one pending item, plus either a BrowseItem lead or several pending
     * items. For example, one copied file with a BrowseItem lead enables paste, while three copied
     * files enable export whatever the lead.
     */
    private void updateEnabledState(Selection<T> selection) {
        // Disabled first so that each early return below leaves the action disabled.
        setEnabled(false);
        // pendingItems can be null only if this runs during the superclass constructor, before
        // field initializers have run.
        if (pendingItems == null) {
            return;
        }
        pendingItems.clear();
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (selection == null || systemClipboard == null ||
                !systemClipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
            return;
        }
        List<File> files = Lists.newArrayList();
        try {
            Object data = systemClipboard.getData(DataFlavor.javaFileListFlavor);
            if (data == null) {
                return;
            }
            // javaFileListFlavor delivers a java.util.List of File, which is what makes this
            // unchecked cast hold.
            files.addAll((List<File>) data);
        } catch (UnsupportedFlavorException | IOException ex) {
            log.debug("Error obtaining file data from clipboard.", ex);
            return;
        }
        // Only regular files become items, and files that fail to convert are dropped. Collecting
        // to a set removes duplicate items, and the list then holds them in the set's iteration
        // order.
        pendingItems.addAll(files
                .stream()
                .filter(Objects::nonNull)
                .filter(File::isFile)
                .map(clipboardFile -> {
                    try {
                        return ItemFactory.fromFile(clipboardFile);
                    } catch (IOException ex) {
                        log.debug("Error creating item from clipboard file data.", ex);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));
        boolean isBrowseItem = selection.getLead() instanceof BrowseItem;
        // enabled for a selected browse item, or for several clipboard items
        setEnabled(!selection.isEmpty() && !pendingItems.isEmpty() &&
                (isBrowseItem || pendingItems.size() > 1));
    }

}
