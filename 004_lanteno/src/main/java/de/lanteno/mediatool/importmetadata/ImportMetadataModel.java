/*
 * Holds the state for pairing item paths, taken from clip context URLs, with media items in the
 * library, and does the matching. The item list uses an extractor, so changes to any item's
 * properties reach the ready flag, the status binding and the dialog's views as list changes.
 * Matching runs through AsyncRunner away from the event thread, with busy set to true until it
 * ends. Direct matching pairs items by file name or by type and similar name, and indirect
 * matching projects a matched pair's folder layout onto the remaining unmatched paths. Subclasses
 * supply the preferences store that holds the merge policy, and createResult collects the selected
 * matched pairs.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.resources.MediaContent;
import de.lanteno.resources.MediaInput;
import de.lanteno.resources.MediaItem;
import de.lanteno.resources.MediaKind;
import de.lanteno.resources.ResourceEntry;
import de.lanteno.content.Folder;
import de.lanteno.resources.util.IndexStore;
import de.lanteno.media.components.cache.Clip;
import de.lanteno.media.components.cache.CacheOptions;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.dialog.ReadyFlag;
import de.lanteno.swing.util.AsyncRunner;
import de.lanteno.datastore.DataStore;
import de.lanteno.collections.ObservableLists;
import de.lanteno.logging.LogFormatter;
import de.lanteno.platform.AppDirectories;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImportMetadataModel
{
    private final Logger log = LoggerFactory.getLogger(ImportMetadataModel.class);

    /**
     * Preferences key under which the merge policy's constant name is stored.
     */
    private static final String MERGE_POLICY_KEY = "mergePolicy";

    /**
     * Stays null until loadMergePolicy or the dialog's combo box sets it. statusText handles the
     * null case.
     */
    private final SimpleObjectProperty<MergePolicy> policy = new SimpleObjectProperty<>();
    private final ObservableList<ImportItem> items;
    private final ObjectProperty<ImportItem> selectedItem = new SimpleObjectProperty<>();
    private final StringBinding statusBinding;

    private final VolumeService volumeService;

    /**
     * Set from the list listener in the constructor, so it is true only while at least one item is
     * selected.
     */
    private ReadyFlag readyFlag = new ReadyFlag(false);
    private SimpleBooleanProperty busy = new SimpleBooleanProperty(false);

    public ImportMetadataModel(final VolumeService volumeService, final List<Clip> clips,
        final Collection<ResourceEntry> resources)
    {
        this.volumeService = volumeService;

        // The extractor turns changes of an item's path, media item, selection or status into list
        // update events, so listeners and bindings on the list recompute on any such change.
        this.items = ObservableLists.withExtractor(item -> new Observable[]{item.pathProperty(),
            item.mediaItemProperty(), item.selectedProperty(), item.statusProperty()});

        // Recomputed on every list change, including the per-item updates reported through the
        // extractor.
        items.addListener((ListChangeListener<ImportItem>) c ->
        {
            readyFlag.set(items.stream().anyMatch(ImportItem::isSelected));
        });

        // Each clip yields at most one item. A clip whose URL cannot become a URI is logged and
        // skipped.
        clips.forEach(clip ->
        {
            URL url = clip.getContextInfo()
                .getUrl();

            URI uri;

            try {
                uri = url.toURI();
            }
            catch (URISyntaxException e) {
                // Path.of can itself throw InvalidPathException on the raw URL path, so the
                // warning falls back to a message without the path.
                try {
                    log.warn("Unable to create URI for item matcher view model from context info url {}.",
                        LogFormatter.describe(Path.of(url.getPath())), e);
                }
                catch (InvalidPathException f) {
                    log.warn("Unable to create URI for item matcher view model from context info url.", e);
                }
                return;
            }

            try {
                // Paths.get throws InvalidPathException when a segment holds characters the file
                // system rejects. That case gets one retry with the illegal characters replaced.
                // Any other failure, for example a URI that Paths.get does not accept, drops the
                // clip after a warning.
                items.add(ImportItem.create(null, Paths.get(uri)));
            }
            catch (InvalidPathException e) {
                try {
                    items.add(ImportItem.create(null, Paths.get(sanitizeUri(uri))));
                }
                catch (Exception f) {
                    log.warn("Error creating path for item matcher view model from fixed context info path.", f);
                }
            }
            catch (Exception e) {
                log.warn("Error creating path for item matcher view model from context info.", e);
            }
        });

        // Sorted by the natural order of Path before detection starts, which gives the table its
        // initial row order.
        items.sort(Comparator.comparing(ImportItem::path));

        // Starts the matching in the background, so the constructor returns while matching may
        // still be running.
        detectInitialItems(ImmutableList.copyOf(resources));

        // Depends on both the list and the policy, so the text changes with every match, selection
        // or policy change.
        this.statusBinding = Bindings.createStringBinding(
            () -> statusText(items, policy.getValue()), items, policy);
    }

    protected abstract DataStore preferences();

    protected CacheOptions cacheOptions()
    {
        return CacheOptions.builder().enabled(true)
            .build();
    }

    protected ImportExtras extras()
    {
        return null;
    }

    protected void resetMergePolicy()
    {
        // Registers MERGE as the default stored value for the policy key.
        preferences().putDefault(MERGE_POLICY_KEY, MergePolicy.MERGE.name());
    }

    protected void loadMergePolicy()
    {
        // Enum.valueOf throws IllegalArgumentException unless the stored text is exactly a
        // MergePolicy constant name.
        policy.setValue(MergePolicy.valueOf(preferences().get(MERGE_POLICY_KEY)));
    }

    protected void saveMergePolicy()
    {
        // Called from createResult, so the policy chosen in the dialog is kept for the next
        // import.
        preferences().put(MERGE_POLICY_KEY, mergePolicy().name());
    }

    /**
     * Records a single manual pairing, marks the item selected, and then uses it as the anchor for
     * indirect matching in the background. exceptionally turns a failure into normal completion,
     * so thenRun always clears busy.
     */
    void applyItemMapping(final ImportItem item, final MediaItem mediaItem)
    {
        item.setMediaItem(mediaItem);
        item.setSelected(true);

        busy.set(true);

        AsyncRunner.submit(() ->
        {
            matchIndirectly(Collections.singletonList(item));

            return null;
        })
        .exceptionally(ex ->
        {
            log.error("Error processing item path mappings relative to item {}", LogFormatter.describe(mediaItem), ex);

            return null;
        })
        .thenRun(() ->
        {
            busy.set(false);
        });
    }

    /**
     * Gathers media items from the given resources: media items are taken directly and folders are
     * walked with ItemCollector. It then matches them directly, and the items matched that way
     * become the anchors for indirect matching. Busy is cleared after success or failure.
     */
    private void detectInitialItems(final ImmutableList<ResourceEntry> resources)
    {
        busy.set(true);

        AsyncRunner.submit(() ->
        {
            final List<MediaItem> collected = Lists.newArrayList();

            // collect all implied media items from the initial resources
            for (ResourceEntry resource : resources) {
                if (resource instanceof MediaItem) {
                    collected.add((MediaItem) resource);
                }
                else if (resource instanceof Folder) {
                    ((Folder) resource).accept(new ItemCollector(ImportMetadataModel.this, collected));
                }
            }

            matchIndirectly(resolveItems(collected));

            return null;
        })
        .exceptionally(ex ->
        {
            log.error("Error detecting paths for initial items.", ex);

            return null;
        })
        .thenRun(() ->
        {
            busy.set(false);
        });
    }

    private List<ImportItem> resolveItems(final Collection<MediaItem> mediaItems)
    {
        // Matching does file system and index lookups, so it is asserted never to run on the event
        // thread.
        LookAndFeelGuard.assertNotOnEventThread();

        final List<ImportItem> resolved = Lists.newArrayList();

        // With no media items given, the index entries found at the item paths themselves are used
        // as the candidates.
        if (mediaItems.isEmpty()) {

            // no media items given: derive them from the files at the item paths

            resolved.addAll(
                matchItemsToPaths(collectExistingMedia()));
        }
        else {

            // match the given media items against the item paths

            resolved.addAll(
                matchItemsToPaths(mediaItems));
        }

        return resolved;
    }

    /**
     * Tries each media item against the paths that are unmatched at that moment. The list is
     * rebuilt for every media item, so a path taken by an earlier item is not offered again. Items
     * matched here are also selected, and they are returned for use as anchors.
     */
    private List<ImportItem> matchItemsToPaths(final Collection<MediaItem> items2)
    {
        LookAndFeelGuard.assertNotOnEventThread();

        final ArrayList<ImportItem> matched = Lists.newArrayList();

        items2.forEach(mediaItem ->
        {
            final Path path = findPath(mediaItem, unmatchedPaths());
            if (path != null) {
                log.debug("New descriptive metadata mapping found {} -> {}", LogFormatter.describe(path),
                    LogFormatter.describe(mediaItem));

                // Only the first item with that path receives the media item.
                items.stream()
                    .filter(item -> item.path()
                        .equals(path))
                    .findFirst()
                    .ifPresent(item ->
                    {
                        item.setMediaItem(mediaItem);
                        item.setSelected(true);

                        matched.add(item);
                    });
            }
            else {
                log.debug("No match found in descriptive metadata import for item {}",
                    LogFormatter.describe(mediaItem));
            }
        });

        return matched;
    }

    /**
     * Looks up the index entry for the file at each item path. Paths that raise IOException or
     * have no entry are dropped, and only file entries are kept.
     */
    private Set<MediaItem> collectExistingMedia()
    {
        LookAndFeelGuard.assertNotOnEventThread();

        return (Set) items.stream()
            .map(v ->
            {
                try {
                    return IndexStore.forFile(v.path()
                        .toFile());
                }
                catch (IOException ex) {
                    ex.printStackTrace();

                    return null;
                }
            })
            .filter(Objects::nonNull)
            .filter(ResourceEntry::isFile)
            .collect(Collectors.toSet());
    }

    /**
     * Built fresh on every call from the current media-item state, so it reflects matches made a
     * moment earlier.
     */
    private List<Path> unmatchedPaths()
    {
        return items.stream()
            .filter(i -> i.mediaItem() == null)
            .map(ImportItem::path)
            .collect(Collectors.toList());
    }

    /**
     * Projects each anchor's layout onto the unmatched paths. With no common path, an anchor
     * pairing /export/x/a.wav with /vol/m/a.wav maps the unmatched /export/x/sub/b.wav to
     * /vol/m/sub/b.wav. A media item found at such a projected location is then matched by
     * findPath. Matches made here set the media item but do not select the item.
     */
    private void matchIndirectly(final List<ImportItem> matchableItems)
    {
        LookAndFeelGuard.assertNotOnEventThread();

        // from the media file location of each matched item, derive where the media files of the
        // still unmatched item paths would be, and match the media items found there.

        final Set<String> knownFileSuffixes = items.stream()
            .filter(Objects::nonNull)
            .map(ImportItem::mediaItem)
            .filter(Objects::nonNull)
            .map(v -> IndexStore.extensionOf(v.getName()))
            .filter(Objects::nonNull)
            .map(v -> v.toLowerCase(Locale.ENGLISH))
            .collect(Collectors.toUnmodifiableSet());

        for (final ImportItem matchedItem : matchableItems) {

            final List<Path> unmatchedPaths = unmatchedPaths();

            // terminate early, if there are no non-matched paths left
            if (unmatchedPaths.isEmpty()) {
                return;
            }

            final Path mediaParent = IndexStore.fileOf(matchedItem.mediaItem())
                .toPath()
                .toAbsolutePath()
                .getParent();

            final Path itemParent = matchedItem.path()
                .normalize()
                .getParent();

            // A file directly at a root has no parent; in that case the return ends the whole
            // pass, not only this anchor.
            if (mediaParent == null || itemParent == null) {
                return;
            }

            final Optional<Path> commonPath = IndexStore.commonPath(
                Lists.newArrayList(mediaParent, itemParent));

            final Path basePath = commonPath.isPresent()
                ? basePath(mediaParent, commonPath.get())
                : mediaParent;

            for (final Path unmatchedPath : unmatchedPaths) {
                // An earlier iteration of this inner loop may already have matched this path, so
                // it is checked against the current unmatched set.
                if (!unmatchedPaths().contains(unmatchedPath)) {
                    log.trace("{} has recently been matched, ignoring.", LogFormatter.describe(unmatchedPath));
                    continue;
                }

                log.trace("non matched source path: {}", unmatchedPath);

                final Path matchablePath = basePath.resolve(commonPath.isPresent()
                    ? commonPath.get().resolve(itemParent.relativize(unmatchedPath))
                    : itemParent.relativize(unmatchedPath));

                final AtomicReference<MediaItem> candidate = new AtomicReference<>();

                // can the path of the item actually be accessed and does an item exist there?
                try {
                    log.trace("matchable item path: {}", matchablePath);

                    // Takes the first resource at the projected location that is an existing file.
                    Optional<MediaItem> mediaItem = volumeService.resourcesAt(matchablePath.toFile())
                        .stream()
                        .filter(ResourceEntry::isFile)
                        .filter(ResourceEntry::exists)
                        .map(ResourceEntry::asMediaItem)
                        .findFirst();

                    // no item at that path: try the extensions of the already matched items
                    if (mediaItem.isEmpty()) {
                        log.trace("original item does not exist, checking already matched extensions {}",
                            knownFileSuffixes);

                        // Tries the same base name with each known extension. For example, a
                        // missing projected b.wav is retried as b.mov when .mov is known. The
                        // first existing file wins, and the set's iteration order is unspecified.
                        for (final String otherSuffix : knownFileSuffixes) {

                            final File otherFile = IndexStore.withExtension(matchablePath.toFile(), otherSuffix);

                            mediaItem = volumeService.resourcesAt(otherFile)
                                .stream()
                                .filter(ResourceEntry::isFile)
                                .filter(ResourceEntry::exists)
                                .map(ResourceEntry::asMediaItem)
                                .findFirst();

                            if (mediaItem.isPresent()) {
                                break;
                            }
                        }
                    }

                    if (mediaItem.isPresent()) {
                        candidate.set(mediaItem.get());
                    }
                }
                catch (IOException ex) {
                    // An unreadable location only logs a warning, and candidate stays null, so
                    // this path is skipped.
                    log.warn("Error obtaining resources for matchable item path {}",
                        LogFormatter.describe(matchablePath));
                }

                // if there is a media item that exists at the computed path, we match it to a
                // descriptive metadata item.
                if (candidate.get() != null) {

                    // The candidate is matched by findPath against all unmatched paths, so it may
                    // pair with a different path than the one that produced it.
                    final Path indirectMatch = findPath(candidate.get(), unmatchedPaths());
                    if (indirectMatch != null) {
                        log.debug("New indirect descriptive metadata mapping found {} -> {}",
                            LogFormatter.describe(indirectMatch), LogFormatter.describe(candidate));

                        items.stream()
                            .filter(item -> item.path()
                                .equals(indirectMatch))
                            .findFirst()
                            .ifPresent(item -> item.setMediaItem(candidate.get()));
                    }
                    else {
                        log.debug("No indirect match found in descriptive metadata import for item {}",
                            LogFormatter.describe(candidate));
                    }
                }
            }
        }
    }

    /**
     * Returns the single path whose file name equals the media item's name, ignoring case. When
     * several names match, the path closest to the media file wins. When no name matches, it falls
     * back to matching by media type and similar name. It returns null when nothing fits.
     */
    private Path findPath(final MediaItem mediaItem, final Collection<Path> paths)
    {
        // find by matching file name
        final List<Path> sort1 = paths.stream()
            .filter(p -> p.getFileName()
                .toString()
                .equalsIgnoreCase(mediaItem.getName()))
            .collect(Collectors.toList());

        if (sort1.size() == 1) {
            return sort1.get(0);
        }

        if (sort1.size() > 1) {

            // several candidates: prefer the one sharing the longest path with the media file
            return bestPath(mediaItem, sort1);
        }

        // fallback matching by type and similar name
        return matchByTypeAndName(mediaItem, paths);
    }

    private Path bestPath(final MediaItem mediaItem, final Collection<Path> paths)
    {
        // Picks the path with the greatest common depth. Stream.max keeps the earlier path on
        // ties, and an empty collection gives null.
        return paths.stream()
            .max(Comparator.comparingInt(path -> commonDepth(mediaItem, path)))
            .orElse(null);
    }

    private int commonDepth(final MediaItem mediaItem, final Path path)
    {
        // The name count of the common path of the media file and the normalized item path, or 0
        // when they share none.
        return IndexStore.commonPath(Sets.newHashSet(
            IndexStore.inputFileOf((MediaInput) mediaItem)
                .toPath()
                .toAbsolutePath(),
            path.normalize()))
            .map(Path::getNameCount)
            .orElse(0);
    }

    /**
     * Replaces every character from AppDirectories.illegalCharacters with "_" in each
     * "/"-separated segment of the URI path, then rebuilds the URI with that path.
     */
    private URI sanitizeUri(final URI uri) throws URISyntaxException
    {
        final String sanitizedPath = Arrays.stream(uri.getPath()
            .split("/"))
            .map(part ->
            {
                // A two-character segment ending in ":", such as a drive segment "C:", is kept
                // unchanged even if ":" is among the illegal characters.
                if (part.length() == 2 && part.endsWith(":")) {
                    return part;
                }

                if (AppDirectories.illegalCharacters()
                    .stream()
                    .noneMatch(character -> part.contains(character.toString()))) {
                    return part;
                }

                String replacedPart = part;

                for (final Character character : AppDirectories.illegalCharacters()) {
                    replacedPart = replacedPart.replace(
                        character.toString(), "_");
                }

                return replacedPart;
            })
            .collect(Collectors.joining("/"));

        return new URIBuilder(uri)
            .setPath(sanitizedPath)
            .build();
    }

    /**
     * Fallback for video, audio and image items. It accepts the first path whose extension maps to
     * one of those kinds and whose file name contains the media item's lower-cased base name, or
     * whose base name the media name contains. For example, media "Interview.mov" matches the path
     * "interview_take2.wav".
     */
    private Path matchByTypeAndName(final MediaItem mediaItem, final Collection<Path> paths)
    {
        final HashSet<MediaKind> kinds = Sets.newHashSet(
            MediaKind.VIDEO, MediaKind.AUDIO, MediaKind.IMAGE);

        // only video, audio and image items are matched by type and name

        try {
            final MediaContent content = mediaItem.getContentType();

            if (!kinds.contains(content.getKind())) {
                log.trace("cannot match item {} of content type {}.", LogFormatter.describe(mediaItem), content);

                return null;
            }
        }
        catch (IOException ex) {
            // When the content type cannot be read, the kind check is skipped and name matching
            // still runs.
            log.error("Error obtaining content type for item {}", LogFormatter.describe(mediaItem));
        }

        return paths.stream()
            .filter(path ->
            {
                final MediaContent matchableContent = MediaContent.forExtension(
                    IndexStore.extensionOf(path.getFileName()
                        .toString()));

                return matchableContent != null && kinds.contains(matchableContent.getKind());
            })
            .filter(path ->
            {
                return path.getFileName()
                    .toString()
                    .toLowerCase()
                    .contains(IndexStore.baseNameOf(mediaItem.getName()
                        .toLowerCase()))
                    ||
                    mediaItem.getName()
                        .toLowerCase()
                        .contains(IndexStore.baseNameOf(path.getFileName()
                            .toString())
                            .toLowerCase());
            })
            .findFirst()
            .orElse(null);
    }

    /**
     * Strips from p1 as many trailing names as p2 has, and keeps p1's root. For example, p1
     * /a/b/c/d with four names and p2 with two names gives /a/b. Equal counts give just the root.
     */
    private Path basePath(final Path p1, final Path p2)
    {
        final Path basePath;

        if (p1.getNameCount() == p2.getNameCount()) {
            basePath = p1.getRoot();
        }
        else {
            basePath = p1.getRoot()
                .resolve(p1.subpath(0, p1.getNameCount() - p2.getNameCount()));
        }

        return basePath;
    }

    /**
     * Returns a "locate files" hint while nothing is mapped, and a "select files" hint while
     * mapped items exist but none is selected. Otherwise it returns the count of selected mapped
     * items together with the policy text, which is empty when the policy is null.
     */
    private String statusText(final List<ImportItem> items, final MergePolicy policy)
    {
        final long itemsMapped = items.stream()
            .map(ImportItem::mediaItem)
            .filter(Objects::nonNull)
            .count();

        final long itemsToImport = items.stream()
            .filter(ImportItem::isSelected)
            .map(ImportItem::mediaItem)
            .filter(Objects::nonNull)
            .count();

        if (itemsMapped == 0) {
            return Resources.getString("ImportMetadataDialog.StatusMessage.LocateFiles");
        }

        if (itemsToImport == 0) {
            return Resources.getString("ImportMetadataDialog.StatusMessage.SelectFiles");
        }

        final String mergePolicyText = policy == null ? "" :
            Resources.getString("ImportMetadataDialog.StatusMessage.MergePolicy." + policy.name());

        return Resources.formatText("ImportMetadataDialog.StatusMessage.Wrapper", itemsToImport, mergePolicyText);
    }

    MergePolicy mergePolicy()
    {
        return policy.get();
    }

    SimpleObjectProperty<MergePolicy> policyProperty()
    {
        return policy;
    }

    /**
     * Only items that are both matched and selected become entries, keyed by item path.
     */
    Map<Path, MediaItem> matchedMedia()
    {
        return items.stream()
            .filter(item -> item.mediaItem() != null)
            .filter(ImportItem::isSelected)
            .collect(Collectors.toMap(ImportItem::path, ImportItem::mediaItem));
    }

    ObservableList<ImportItem> items()
    {
        return items;
    }

    ObjectProperty<ImportItem> selectedItemProperty()
    {
        return selectedItem;
    }

    StringBinding statusBinding()
    {
        return statusBinding;
    }

    ReadyFlag readyFlag()
    {
        return readyFlag;
    }

    SimpleBooleanProperty busyProperty()
    {
        return busy;
    }

    /**
     * The merge policy is saved before the result is built, so it is persisted whenever a result
     * is requested.
     */
    public ImportResult createResult()
    {
        saveMergePolicy();

        return new ImportResult(cacheOptions(), policy.get(), matchedMedia(), extras());
    }
}
