/*
 * Lets the user copy descriptive metadata from one file on the system clipboard onto the selected
 * media items. Each selection change rereads the clipboard, stores the file in sourceItem and
 * enables the action only when exactly one non-directory file becomes an item. Running the action
 * loads and checks the source, then sorts the selection in parallel into writable, supported
 * targets and skipped items. It asks the user through a PasteMetadataJob dialog which fields to
 * copy, then merges and saves on a background task, reindexes the saved files and reports skipped
 * or failed items.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.ExportOptionsBuilder;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.MetadataOptions;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasteMetadataAction extends SelectionBoundAction<ViewItem> {

    /**
     * metadataService loads the source metadata and reads and saves each target's metadata.
     * changePublisher reindexes only the files that were saved, and factory builds a new dialog
     * job on every run.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PasteMetadataAction.class);

    private final DescriptiveMetadataStore metadataService;
    private final IndexControl changePublisher;
    private final PasteMetadataFactory factory;
    /**
     * Set only by updateFromClipboard and non-null whenever the action is enabled; actionPerformed
     * uses it without a null check, so it depends on the action being disabled otherwise.
     */
    private RegularFile sourceItem;

    @Inject
    public PasteMetadataAction(String actionCommand, SelectionModel<ViewItem> selection, SwingApplication selectionProvider, DescriptiveMetadataStore metadataService, IndexControl changePublisher, PasteMetadataFactory factory) {
        super(actionCommand, selection, selectionProvider);
        this.metadataService = metadataService;
        this.changePublisher = changePublisher;
        this.factory = factory;
        // Runs the clipboard check once at construction, so the enabled state and sourceItem are
        // right before the first selection event arrives.
        onSelectionChanged(null, model.selection());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Window owner = EventWindows.windowOf(e);

        DescriptiveMetaData info;
        try {
            // Any failure here ends the run with an error dialog before a single target is
            // examined.
            info = metadataService.loadMetadataForContext((IoSource) this.sourceItem);
        } catch (Exception ex) {
            LOGGER.error("Error extracting descriptive metadata for source item {}.", LogFormatter.describe((Object) this.sourceItem), ex);
            JOptionPane.showMessageDialog(owner, Resources.formatText("PasteMetadataDialog.ErrorDialog.ExtractDescriptiveMetadataFailed.Message", this.sourceItem.getName()), Resources.getText("PasteMetadataDialog.ErrorDialog.ExtractDescriptiveMetadataFailed.Title"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A null result and an empty result are treated alike: with nothing to paste, the user
        // gets a warning and no dialog opens.
        if (info == null || info.isEmpty()) {
            LOGGER.warn("Cannot paste metadata from source {} because it has none.", LogFormatter.describe((Object) this.sourceItem));
            JOptionPane.showMessageDialog(owner, Resources.formatText("PasteMetadataDialog.WarningDialog.NoDescriptiveMetadataWarning.Message", this.sourceItem.getName()), Resources.getText("PasteMetadataDialog.WarningDialog.NoDescriptiveMetadataWarning.Title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // get the type of this item
        ContentType2 sourceContentType;
        try {
            sourceContentType = this.sourceItem.getContentType();
        } catch (IOException ex) {
            LOGGER.error("Error obtaining content type for source item {}.", LogFormatter.describe((Object) this.sourceItem), ex);
            JOptionPane.showMessageDialog(owner, Resources.formatText("PasteMetadataDialog.ErrorDialog.GetContentTypeFailed.Message", this.sourceItem.getName()), Resources.getText("PasteMetadataDialog.ErrorDialog.GetContentTypeFailed.Title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The source passes the same audio, video or image check as the targets.
        if (!isSupportedType(sourceContentType)) {
            LOGGER.warn("Content type {} of item {} not supported.", sourceContentType.toString(), LogFormatter.describe((Object) this.sourceItem));
            JOptionPane.showMessageDialog(owner, Resources.formatText("PasteMetadataDialog.WarningDialog.ContentTypeNotSupported.Message", this.sourceItem.getName()), Resources.getText("PasteMetadataDialog.WarningDialog.ContentTypeNotSupported.Title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // collect the target items with their content type and existing descriptive metadata
        final Set<RegularFile> notWritable = Sets.newConcurrentHashSet();
        // All four collections are concurrent because the parallel stream below writes to them
        // from several threads. Each selected item goes to one of them: not writable, an error,
        // not supported, or a valid target.
        final Set<RegularFile> notSupported = Sets.newConcurrentHashSet();
        final Map<RegularFile, Throwable> errors = Maps.newConcurrentMap();
        final Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets = Maps.newConcurrentMap();
        // The stream is parallel, so the per-item metadata reads and content type lookups can
        // overlap; the order of the items is not kept.
        StreamSupport.stream(model.selection().spliterator(), true)
                .forEach((viewItem) -> {

                    final RegularFile details = viewItem.getDetails();

                    // items failing this check are reported as not writable
                    if (!details.canWrite()) {
                        notWritable.add(details);
                        return;
                    }

                    DescriptiveMetaData existingInfo = null;
                    try {
                        // The metadata read here is stored in the target pair and later merged and
                        // saved in place, so it must stay the same object until applyMetadata
                        // runs.
                        existingInfo = metadataService.getMetaData(details, DescriptiveMetaData.class);
                    } catch (Exception ex) {
                        LOGGER.error("Error extracting descriptive metadata for item {}", LogFormatter.describe((Object) details), ex);
                        errors.put(details, ex);
                        return;
                    }

                    // determine content type of the selected item
                    ContentType2 targetContentType;
                    try {
                        targetContentType = details.getContentType();
                    } catch (IOException ex) {
                        LOGGER.error("Error obtaining item type for item {}", LogFormatter.describe((Object) details), ex);
                        errors.put(details, ex);
                        return;
                    }

                    if (!isSupportedType(targetContentType)) {
                        notSupported.add(details);
                        return;
                    }

                    // The key is the ViewItem, while the skip sets use the RegularFile behind it.
                    targets.put(viewItem, Pair.of(targetContentType, existingInfo));
                });

        // When no item qualifies, only the skip summary appears and the field dialog is never
        // opened.
        if (targets.isEmpty()) {
            showSkippedItems(owner, notWritable, notSupported, errors);
            return;
        }

        // editor lets user decide which fields to copy
        final PasteMetadataJob job = factory.newJob();
        // The job gets the application, owner, targets and source before create builds the dialog;
        // showForResult yields the chosen fields, and null counts as a cancel with nothing
        // changed.
        final FieldSelection fieldSelection = (FieldSelection) job.setSelection(this.selectionProvider)
                .setOwner(owner)
                .setTargets(targets)
                .setSourceItem(sourceItem)
                .create()
                .showForResult();

        if (fieldSelection == null) {
            return;
        }

        // Two stages run off the event thread: applyMetadata saves, then publishChanges reindexes
        // the saved set and the skip summary follows. The inner exceptionally catches failures of
        // reindexing or the summary and reports them with the changed set. The outer one catches
        // failures of applyMetadata itself. Because the inner handler returns null, a reindex
        // failure never reaches showPasteError.
        AsyncTasks.runAsync(() -> applyMetadata(info, fieldSelection, targets, errors))
                .thenCompose((changed) -> AsyncTasks.runAsync(() -> {
                    publishChanges(changed);
                    return changed;
                }).thenAccept((c) -> showSkippedItems(owner, notWritable, notSupported, errors))
                        .exceptionally((ex) -> {
                            showPublishError(owner, changed, ex);
                            return null;
                        }))
                .exceptionally((ex) -> {
                    showPasteError(owner, targets.keySet(), ex);
                    return null;
                });
    }

    /**
     * Each target is handled one after another. The chosen fields become merge flags, and tags and
     * markers are added straight into the target's existing metadata. That metadata is saved only
     * if something was selected or added, and the files saved without error are returned. A failed
     * save goes into errors, which also feeds the later skip summary.
     */
    private Set<RegularFile> applyMetadata(DescriptiveMetaData info, final FieldSelection fieldSelection, Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets, Map<RegularFile, Throwable> errors) {
        return targets.entrySet().stream()
                .map((e) -> {

                    // first is the target's content type and second is its existing metadata,
                    // which merge and copyMatchingFields change in place.
                    Pair<ContentType2, DescriptiveMetaData> target = e.getValue();

                    // the file behind the target view item
                    final RegularFile details = e.getKey().getDetails();

                    // markers are equal when title, description and timeline match
                    BiPredicate<Marker, Marker> compatible = (k, k2) -> LineSeparators.compareStrings(k.getTitle(), k2.getTitle(), false) == 0
                            && LineSeparators.compareStrings(k.getDescription(), k2.getDescription(), false) == 0
                            && k.compareTimeline(k2) == 0;

                    // Atomic only so the lambda below can set it; the forEach is sequential.
                    final AtomicBoolean anyChanged = new AtomicBoolean();
                    // setAll(false) leaves the options with no fields; the switch then turns on
                    // one merge flag per chosen simple field, so every target gets its own
                    // builder.
                    final ExportOptionsBuilder builder = MetadataOptions.builder()
                            .setAll(false)
                            .setCopyEmptyValues(true)
                            .setOverwriteExisting(true);

                    // update the target descriptive metadata's fields according to field selection
                    fieldSelection.getValues()
                            .forEach((field, value) -> {

                                // filter out unsupported types
                                if (!field.supports(target.first.getMediaType())) {
                                    // A chosen field the target's media type doesn't support is
                                    // skipped for that target only. A mixed selection can
                                    // therefore get different fields per item.
                                    return;
                                }

                                // Unchecked fields map to false and are ignored.
                                if (!value) {
                                    return;
                                }

                                // The simple fields only set a merge flag that merge applies
                                // later. TAGS, MARKERS and SUBCLIPS are added directly by
                                // copyMatchingFields and count as a change only when something new
                                // was added.
                                switch (field) {
                                    case TITLE:
                                        builder.setMergeTitle(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case DESCRIPTION:
                                        builder.setMergeDescription(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case RATING:
                                        builder.setMergeRating(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case REEL:
                                        builder.setMergeReel(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case SCENE:
                                        builder.setMergeScene(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case SHOT:
                                        builder.setMergeShot(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case TAKE:
                                        builder.setMergeTake(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case ANGLE:
                                        builder.setMergeAngle(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    case CAMERA:
                                        builder.setMergeCamera(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;
                                    // A single LUTS choice turns on both the camera LUT flag and
                                    // the creative LUT flag.
                                    case LUTS:
                                        builder.setMergeCameraLut(true);
                                        builder.setMergeCreativeLut(true);
                                        anyChanged.compareAndSet(false, true);
                                        break;

                                    case TAGS:
                                        // A source item is added only when it is not equal to any
                                        // item already in the target, so pasting twice adds
                                        // nothing the second time.
                                        if (copyMatchingFields(info, target.second, null, MediaItemId::equals, DescriptiveMetaData::getItems, (di, tag) -> di.addAll(tag))) {
                                            anyChanged.compareAndSet(false, true);
                                        }
                                        break;
                                    case MARKERS:
                                        // Only markers whose type is "default", ignoring case, are
                                        // compared and copied. For example, if the source has two
                                        // such markers and one matches a target marker in title,
                                        // description and timeline, only the other is added and a
                                        // change is reported.
                                        if (copyMatchingFields(info, target.second, (m) -> "default".equalsIgnoreCase(m.getType()), compatible, DescriptiveMetaData::getMarkers, DescriptiveMetaData::addMarker)) {
                                            anyChanged.compareAndSet(false, true);
                                        }
                                        break;
                                    case SUBCLIPS:
                                        // The same rule applies to "subclip" markers; markers of
                                        // any other type are never copied.
                                        if (copyMatchingFields(info, target.second, (m) -> "subclip".equalsIgnoreCase(m.getType()), compatible, DescriptiveMetaData::getMarkers, DescriptiveMetaData::addMarker)) {
                                            anyChanged.compareAndSet(false, true);
                                        }
                                        break;

                                    default:
                                        // Thrown inside applyMetadata, this fails the whole
                                        // background task and ends up in showPasteError. Targets
                                        // saved earlier in the loop stay saved.
                                        throw new IllegalStateException("Field " + field + " not supported");
                                }
                            });

                    if (anyChanged.get()) {
                        // Runs even when only tags or markers changed; in that case the builder
                        // has no merge flags, and save writes the additions.
                        target.second.merge(info, builder.build());
                        try {
                            metadataService.saveMetadataForContext(details, target.second);
                            // Returning the file puts it in the set that gets reindexed.
                            return details;
                        } catch (Exception ex) {
                            LOGGER.error("Error setting descriptive metadata for target item {}.", LogFormatter.describe((Object) details), ex);
                            errors.put(details, ex);
                            return null;
                        }
                    }

                    // No chosen field applied to this target, so it is neither saved nor
                    // reindexed; the filter below drops the null.
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Skips the reindex call when nothing was saved, for example when no chosen field applied to
     * any target.
     */
    private void publishChanges(Set<RegularFile> changed) {
        if (!changed.isEmpty()) {
            changePublisher.reindexItems(changed);
        }
    }

    /**
     * Shown as a warning, because the metadata was already saved at this point and only the
     * reindex or the summary failed.
     */
    private void showPublishError(Window owner, Collection<RegularFile> items, Throwable ex) {
        LOGGER.error("Error publishing descriptive metadata changes for items [{}].", LogFormatter.describe((Object) items), ex);
        JOptionPane.showMessageDialog(owner, Resources.getText("PasteMetadataDialog.WarningDialog.PublishChangedEventWarning.Message"), Resources.getText("PasteMetadataDialog.WarningDialog.PublishChangedEventWarning.Title"), JOptionPane.WARNING_MESSAGE);
    }

    private void showSkippedItems(Window owner, Collection<RegularFile> notWritable, Collection<RegularFile> notSupported, Map<RegularFile, Throwable> errors) {
        if (!notWritable.isEmpty() || !notSupported.isEmpty() || !errors.isEmpty()) {
            LOGGER.warn("{} not writable, {} not supported, {} errors", notWritable.size(), notSupported.size(), errors.size());
            // The first number is derived from the current selection size. With 10 selected, 2 not
            // writable, 1 unsupported and 1 error, it reports 6. Save failures from applyMetadata
            // are in errors, so they lower this count too.
            JOptionPane.showMessageDialog(owner, Resources.formatText("PasteMetadataDialog.WarningDialog.InvalidItems.Message", model.selection().size() - (notWritable.size() + notSupported.size() + errors.size()), notWritable.size(), notSupported.size(), errors.size()), Resources.getText("PasteMetadataDialog.WarningDialog.InvalidItems.Title"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Used when applyMetadata itself fails, so it names every target even though some may already
     * have been saved.
     */
    private void showPasteError(Window owner, Collection<ViewItem> items, Throwable ex) {
        LOGGER.error("Error pasting descriptive metadata for items [{}].", LogFormatter.describe((Object) items), ex);
        JOptionPane.showMessageDialog(owner, Resources.formatText("PasteMetadataDialog.ErrorDialog.PasteMetadata.Message", this.sourceItem.getName()), Resources.getText("PasteMetadataDialog.ErrorDialog.PasteMetadata.Title"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Applied to both the source and each target, so pasting only happens between audio, video and
     * image items.
     */
    private boolean isSupportedType(ContentType2 type) {
        // limit to audio, video and image
        return Sets.newHashSet(MediaType.AUDIO, MediaType.VIDEO, MediaType.IMAGE).contains(type.getMediaType());
    }

    /**
     * Copies from source to target each element that matching accepts (null accepts all) and that
     * equalityTest finds equal to no accepted target element. Returns true only if something was
     * added. For example, source tags {a, b} and target tags {b} add a and return true; a second
     * call adds nothing and returns false.
     */
    private <E> boolean copyMatchingFields(DescriptiveMetaData source, DescriptiveMetaData target, @Nullable Predicate<E> matching, BiPredicate<E, E> equalityTest, Function<DescriptiveMetaData, Collection<E>> fieldGetter, BiConsumer<DescriptiveMetaData, E> fieldSetter) {
        // The additions are collected into a Set, so source elements that are equal by equals and
        // hashCode are added only once.
        final Set<E> additions = fieldGetter.apply(source).stream()
                .filter((e) -> matching == null || matching.test(e))
                .filter((e) -> fieldGetter.apply(target).stream()
                .filter((f) -> matching == null || matching.test(f))
                .noneMatch((f) -> equalityTest.test(e, f)))
                .collect(Collectors.toSet());

        if (additions.isEmpty()) {
            return false;
        }

        // The additions are made after the whole scan, so the target collection isn't changed
        // while it is being streamed, and new additions don't affect the matching of one another.
        additions.forEach((e) -> fieldSetter.accept(target, e));
        return true;
    }

    @Override
    public void onSelectionChanged(Sequence previous, Sequence current) {
        // previous is ignored; only the new selection and the clipboard decide the state.
        updateFromClipboard(current);
    }

    private void updateFromClipboard(Sequence<ViewItem> current) {
        // Disabling first and clearing sourceItem means each early return below leaves the action
        // disabled with no source.
        setEnabled(false);
        this.sourceItem = null;

        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null selection or a missing system clipboard leaves the action disabled.
        if (current == null || clipboard == null) {
            return;
        }

        // Only a file list on the clipboard can enable the action; text or images leave it
        // disabled.
        if (clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
            List<Object> files = Lists.newArrayList();

            try {
                files.addAll((List) clipboard.getData(DataFlavor.javaFileListFlavor));
            } catch (UnsupportedFlavorException | IOException ex) {
                // leave action disabled
                LOGGER.debug("Error obtaining file data from clipboard.", ex);
                return;
            }

            // Exactly one file is required. Copying two files, or a single directory, leaves the
            // action disabled.
            if (files.size() != 1 || ((File) files.get(0)).isDirectory()) {
                // support regular files only
                return;
            }

            try {
                this.sourceItem = FileUtils.toItem((File) files.get(0));
            } catch (Exception ex) {
                // leave action disabled
                LOGGER.debug("Error creating item from clipboard file data.", ex);
                return;
            }

            // Enabled only if toItem produced an item; a null result keeps the action disabled.
            setEnabled(this.sourceItem != null);
        }
    }

    @Override
    public void changed(Object previous, Object current) {
        // Forwards listener events with unchecked casts to Sequence, so the value passed as
        // current must be a Sequence or null.
        onSelectionChanged((Sequence) previous, (Sequence) current);
    }
}
