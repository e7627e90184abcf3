/*
 * Holds the state behind a metadata import dialog, with one view model per clip source path that
 * may be matched to a local RegularFile and selected. The constructor turns each clip's context
 * URL into a path, starts matching against the given entries, and sorts the list; matchItem adds
 * manual matches. Matching goes by file name, then by shared folder depth, then by a content-type
 * heuristic. Each new match is used to guess further matches at the same relative location. Status
 * text and the OK button state follow the list, and createRequest saves the merge policy and packs
 * the selected mappings into an ImportContext.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.items.Digest;
import de.lanteno.items.Directory;
import de.lanteno.items.ClientContext;
import de.lanteno.items.Entry;
import de.lanteno.items.Locatable;
import de.lanteno.content.RegularFile;
import de.lanteno.logging.LogArguments;
import de.lanteno.media.components.cache.CacheOptions;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.dialog.ButtonStateSetter;
import de.lanteno.swing.tasks.AsyncTasks;
import de.lanteno.items.filevolume.FileSupport;
import de.lanteno.os.Platform;
import de.lanteno.app.preferences.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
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

/**
 * Subclasses supply the preference store and may override the cache options and custom settings
 * that createRequest passes on.
 */
public abstract class MetadataImportModel {

    private final Logger logger = LoggerFactory.getLogger(MetadataImportModel.class);

    private static final String MERGE_POLICY_KEY = "mergePolicy";

    /**
     * Null until loadMergePolicy runs or the property is set from outside; status text shows no
     * policy name while it is null.
     */
    private final SimpleObjectProperty<ImportOverwritePolicy> mergePolicy = new SimpleObjectProperty<>();
    /**
     * The extractor makes changes to any element's source path, match, selection or state fire
     * list change events, which drive both hasMatches and the status binding.
     */
    private final ObservableList<ItemMatcherViewModel> items;
    private final ObjectProperty<ItemMatcherViewModel> selectedItem = new SimpleObjectProperty<>();
    private final StringBinding status;

    private final ProviderRegistry providers;

    /**
     * OK button enablement, true while at least one item is selected, whether matched or not.
     */
    private ButtonStateSetter hasMatches = new ButtonStateSetter(false);
    /**
     * True while a background matching task runs; reset once the task completes or fails.
     */
    private SimpleBooleanProperty busy = new SimpleBooleanProperty(false);

    public MetadataImportModel(ProviderRegistry providers, List<DescriptiveMetaData> clips,
                               Collection<Entry> entries
    ) {
        this.providers = providers;
        this.items = de.lanteno.fx.ObservableLists.withExtractor(i -> new Observable[]{i.sourceFilenameProperty(), i.matchedItemProperty(), i.selectedProperty(), i.stateProperty()});
        this.items.addListener((ListChangeListener<ItemMatcherViewModel>) c -> {
            hasMatches.setOkEnabled(items.stream().anyMatch(ItemMatcherViewModel::isSelected));
        });

        // Each clip URL becomes a source path; a clip whose URL is not a valid URI, or whose path
        // cannot be built even after sanitizing, is logged and left out.
        clips.forEach(clip -> {
            URI clipUri;

            URL clipUrl = clip.getContextInfo().getUrl();
            try {
                clipUri = clipUrl.toURI();
            } catch (URISyntaxException e2) {
                logger.warn("Unable to create URI for item matcher view model from context info url {}.", LogArguments.wrap((Object) clipUrl), e2);
                return;
            }
            // The matched item starts as null and is filled in by the matching steps.
            try {
                items.add(ItemMatcherViewModel.create(null, Paths.get(clipUri)));
            } catch (InvalidPathException e1) {
                // attempt path fix
                try {
                    // Retries with reserved characters in path segments replaced, for URIs the
                    // platform rejects as paths.
                    URI fixedUri = sanitizeUri(clipUri);
                    items.add(ItemMatcherViewModel.create(null, Paths.get(fixedUri)));
                } catch (Exception e2) {
                    logger.warn("Error creating path for item matcher view model from fixed context info path.", e2);
                }
            } catch (Exception e2) {
                logger.warn("Error creating path for item matcher view model from context info.", e2);
            }
        });

        // Copies the entries so the background task works on a fixed list.
        matchInitialItems(ImmutableList.copyOf(entries));
        // Sorted by source path using Path's natural ordering.
        items.sort(Comparator.comparing(ItemMatcherViewModel::getSourceFilename));

        // Recomputed whenever the list, including the extracted element properties, or the merge
        // policy changes.
        status = Bindings.createStringBinding(
                () -> statusMessage(items, mergePolicy.getValue()), items, mergePolicy);
    }

    protected abstract PreferenceStore getPreferences();

    protected CacheOptions defaultOptions() {
        // Default cache options: caching enabled and nothing else set.
        return CacheOptions.builder().withEnabled(true).build();
    }

    protected ImportOptions customSettings() {
        // No custom settings by default; createRequest passes this null into the ImportContext.
        return null;
    }

    protected void resetMergePolicy() {
        // Registers MERGE as the default value under the merge-policy key.
        getPreferences().putDefault(MERGE_POLICY_KEY, ImportOverwritePolicy.MERGE.name());
    }

    protected void loadMergePolicy() {
        // valueOf throws IllegalArgumentException if the stored string is not an
        // ImportOverwritePolicy constant name.
        mergePolicy.setValue(ImportOverwritePolicy.valueOf(getPreferences().get(MERGE_POLICY_KEY)));
    }

    protected void saveMergePolicy() {
        // Requires a policy to be set, since name() is called on the current value.
        getPreferences().put(MERGE_POLICY_KEY, getMergePolicy().name());
    }

    // -------------------------------------------------------------------------------------------------- model logic

    void matchItem(ItemMatcherViewModel item, RegularFile match) {
        // A manual match is selected at once; the async step then uses it to look for indirect
        // matches among the paths still unmatched.
        item.setMatchedItem(match);
        item.setSelected(true);
        busy.set(true);
        // busy is reset in thenRun, which follows exceptionally, so it also clears after a
        // failure.
        AsyncTasks.supply(() -> {
            matchIndirectly(Collections.singletonList(item));
            return null;
        })
                .exceptionally(e -> {
                    logger.error("Error processing item path mappings relative to item {}", LogArguments.wrap((Object) match), e);
                    return null;
                })
                .thenRun(() -> busy.set(false));
    }

    private void matchInitialItems(ImmutableList<Entry> entries) {
        // Regular files are taken directly and directories are walked with PathCollectingVisitor,
        // which keeps only visible descriptive files.
        busy.set(true);
        AsyncTasks.supply(() -> {
            List<RegularFile> mediaItems = Lists.newArrayList();
            for (Entry each : entries) {
                if (each instanceof RegularFile) {
                    mediaItems.add((RegularFile) each);
                    continue;
                }
                if (each instanceof Directory) {
                    Directory dir = (Directory) each;
                    dir.accept(new PathCollectingVisitor(this, mediaItems));
                }
            }
            // The direct matches found here seed the indirect matching.
            matchIndirectly(collectMatches(mediaItems));
            return null;
        })
                .exceptionally(e -> {
                    logger.error("Error detecting paths for initial items.", e);
                    return null;
                })
                .thenRun(() -> busy.set(false));
    }

    private List<ItemMatcherViewModel> collectMatches(Collection<RegularFile> importItems) {
        ThreadChecks.assertEventDispatchThread();
        List<ItemMatcherViewModel> matchable = Lists.newArrayList();
        // When no import files were collected, the source paths themselves are read as items and
        // matched instead.
        if (importItems.isEmpty()) {
            matchable.addAll(matchPaths(readDescriptiveItems()));
        }
        else {
            matchable.addAll(matchPaths(importItems));
        }
        return matchable;
    }

    /**
     * Match potentially ambiguous results by filename and, if ambiguous, more clever matching criteria.
     * @param importItems the descriptive metadata items
     * @return the actual matchable items
     */
    private List<ItemMatcherViewModel> matchPaths(Collection<RegularFile> importItems) {
        ThreadChecks.assertEventDispatchThread();
        List<ItemMatcherViewModel> matchable = Lists.newArrayList();
        importItems.forEach(i -> {
            // Only still-unmatched paths are offered, recomputed for each item, so a path matched
            // earlier in this loop is not matched again.
            Path match = findMatchingPath(i, unmatchedPaths());
            if (match != null) {
                logger.debug("New descriptive metadata mapping found {} -> {}", LogArguments.wrap((Object) match), LogArguments.wrap((Object) i));
                // The first view model with exactly that source path gets the match and is
                // selected.
                items.stream()
                        .filter(vm -> vm.getSourceFilename().equals(match))
                        .findFirst()
                        .ifPresent(vm -> {
                            vm.setMatchedItem(i);
                            vm.setSelected(true);
                            matchable.add(vm);
                        });
            }
            else {
                logger.debug("No match found in descriptive metadata import for item {}", LogArguments.wrap((Object) i));
            }
        });
        return matchable;
    }

    private Set<RegularFile> readDescriptiveItems() {
        ThreadChecks.assertEventDispatchThread();
        Function<ItemMatcherViewModel, RegularFile> singleItemProvider =
                vm -> {
                    try {
                        // Builds an item from the source file; on IOException the stack trace is
                        // printed and null drops the path.
                        return FileSupport.createItem(vm.getSourceFilename().toFile());
                    } catch (IOException e) { e.printStackTrace();
                        return null;
                    }
                };

        // Only descriptive items are kept, and the set collapses items that are equal.
        return items.stream()
                .map(singleItemProvider)
                .filter(Objects::nonNull)
                .filter(Entry::isDescriptive).collect(Collectors.toSet());
    }

    private List<Path> unmatchedPaths() {
        // Source paths of view models with no matched item, in list order.
        return items.stream()
                .filter(vm -> vm.getMatchedItem() == null)
                .map(ItemMatcherViewModel::getSourceFilename)
                .collect(Collectors.toList());
    }

    private void matchIndirectly(List<ItemMatcherViewModel> recentlyMatched) {
        // Must run on the event dispatch thread. The set built next holds the lower-cased
        // extensions of every matched item, tried later when a candidate path has no item under
        // its own name.
        ThreadChecks.assertEventDispatchThread();
        // if any of the matched paths are in the same folder or subfolders of a matched item
        // consider matching other items by filename

        Set<String> matchedExtensions = items.stream()
                .filter(Objects::nonNull)
                .map(ItemMatcherViewModel::getMatchedItem)
                .filter(Objects::nonNull)
                .map(RegularFile::getName)
                .map(FileSupport::extensionOf)
                .filter(Objects::nonNull)
                .map(s -> s.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toUnmodifiableSet());

        for (ItemMatcherViewModel each : recentlyMatched) {
            // Recomputed for each matched item; once nothing is unmatched, the whole method
            // returns.
            List<Path> current = unmatchedPaths();
            if (current.isEmpty()) {
                return;
            }
            // Folder of the matched local file and folder of its source path; if either is null,
            // the method returns without handling the remaining items.
            Path matchedItemPath = FileSupport.fileOf((Entry) each.getMatchedItem()).toPath().toAbsolutePath().getParent();
            Path unmatchedPath = each.getSourceFilename().normalize().getParent();
            if (matchedItemPath == null || unmatchedPath == null) {
                return;
            }
            // With a common ancestor, commonAncestor trims the matched folder by that ancestor's
            // name count; without one, the matched folder itself is the base.
            Optional<Path> unifiedCommonParent = FileSupport.commonAncestorOf(Lists.newArrayList(matchedItemPath, unmatchedPath));
            Path commonParent;
            if (unifiedCommonParent.isPresent()) {
                Path a = matchedItemPath;
                Path b = unifiedCommonParent.get();
                commonParent = commonAncestor(a, b);
            }
            else {
                commonParent = matchedItemPath;
            }

            for (Path otherSource : current) {
                // Skips paths matched by earlier passes of this loop, since current was taken
                // before those matches.
                if (!unmatchedPaths().contains(otherSource)) {
                    logger.trace("{} has recently been matched, ignoring.", LogArguments.wrap((Object) otherSource));
                    continue;
                }
                logger.trace("non matched source path: {}", otherSource);

                // relative path = current source filename relative to last common ancestor.
                Path relativePath = unifiedCommonParent
                        .map(path -> path.resolve(unmatchedPath.relativize(otherSource)))
                        .orElse(unmatchedPath.relativize(otherSource));

                // Example when no common ancestor is found: matched folder /new/proj, source
                // folder /old/proj and other source /old/proj/b/x.mov give relative path b/x.mov
                // and candidate /new/proj/b/x.mov.
                Path itemPath = commonParent.resolve(relativePath);
                AtomicReference<RegularFile> match = new AtomicReference<>();
                try {
                    logger.trace("matchable item path: {}", itemPath);
                    // Takes the first provider entry at the candidate that is both descriptive and
                    // matchable.
                    Optional<RegularFile> item = providers.entriesFor(itemPath.toFile()).stream()
                            .filter(Entry::isDescriptive)
                            .filter(Entry::isMatchable)
                            .map(Entry::toItem)
                            .findFirst();
                    if (item.isPresent()) {
                        match.set(item.get());
                    }
                    else {
                        logger.trace("original item does not exist, checking already matched extensions {}", matchedExtensions);
                        // item does not exist under original extension, check alternatives
                        for (String extension : matchedExtensions) {
                            // Tries the same candidate with each extension already seen among
                            // matches and stops at the first hit; the set's iteration order
                            // decides which one wins.
                            File extendingItem = FileSupport.withExtension(itemPath.toFile(), extension);
                            Optional<RegularFile> extendedItem = providers.entriesFor(extendingItem).stream()
                                    .filter(Entry::isDescriptive)
                                    .filter(Entry::isMatchable)
                                    .map(Entry::toItem)
                                    .findFirst();
                            if (extendedItem.isPresent()) {
                                match.set(extendedItem.get());
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A lookup failure is logged and leaves this path unmatched while the loop
                    // goes on.
                    logger.warn("Error obtaining resources for matchable item path {}", LogArguments.wrap((Object) itemPath));
                }
                
                if (match.get() != null) {
                    // The found file is matched back by name against all current unmatched paths,
                    // so the result need not be the path the candidate was derived from.
                    Path nextMatching = findMatchingPath(match.get(), unmatchedPaths());
                    if (nextMatching != null) {
                        logger.debug("New indirect descriptive metadata mapping found {} -> {}", LogArguments.wrap((Object) nextMatching), LogArguments.wrap(match));
                        items.stream()
                                .filter(vm -> vm.getSourceFilename().equals(nextMatching))
                                .findFirst()
                                .ifPresent(vm -> {
                                    // Indirect matches set only the matched item and leave the
                                    // selection unchanged.
                                    vm.setMatchedItem(match.get());
                                });
                    }
                    else {
                        logger.debug("No indirect match found in descriptive metadata import for item {}", LogArguments.wrap(match));
                    }
                }
            }
        }
    }

    private Path findMatchingPath(RegularFile item, Collection<Path> paths) {
        // Compares the last name component with the item name ignoring case, so CLIP.MOV matches
        // clip.mov.
        List<Path> sameNames = paths.stream()
                .filter(file -> file.getFileName().toString().equalsIgnoreCase(item.getName()))
                .collect(Collectors.toList());

        // A single name match wins outright, several go to pickBestPath, and none fall back to
        // matchByContentType, which may return null.
        if (sameNames.size() == 1) {
            return sameNames.get(0);
        }
        else if (sameNames.size() > 1) {
            return pickBestPath(item, sameNames);
    }
        else {
            // detect by content type
            return matchByContentType(item, paths);
        }
    }

    private Path pickBestPath(RegularFile item, Collection<Path> paths) {
        // The path with the deepest common ancestor wins; Stream.max keeps the first of equally
        // deep paths and yields null only for an empty collection.
        Optional<Path> bestMatch = paths.stream().max(Comparator.comparingInt(path -> commonDepth(item, path)));
        return bestMatch.orElse(null);
    }

    private int commonDepth(RegularFile item, Path path) {
        Path itemPath = FileSupport.locationOf((Locatable) item).toPath().toAbsolutePath();
        Path otherPath = path.normalize();
        // Depth is the common ancestor's name count; if commonAncestorOf yields /media/a for
        // /media/a/b/clip.mov and /media/a/c/clip.mov, the depth is 2, and 0 when none is found.
        return FileSupport.commonAncestorOf(Sets.newHashSet(itemPath, otherPath)).map(Path::getNameCount).orElse(0);
    }

    private URI sanitizeUri(URI uri) throws URISyntaxException {
        // Splitting on slashes keeps the leading empty segment of an absolute path, so the join
        // restores the leading slash.
        String sanitizedPath = Arrays.stream(uri.getPath().split("/"))
                .map(segment -> {
                    // A two-character segment ending in a colon, such as C:, is kept even if the
                    // colon is reserved.
                    if (segment.length() == 2 && segment.endsWith(":")) {
                        return segment; // windows drive letter
                    }
                    if (Platform.reservedCharacters().stream().noneMatch(c -> segment.contains(c.toString()))) {
                        return segment;
                    }
                    String sanitizedSegment = segment;
                    // Each reserved character becomes an underscore; for example, a?b becomes a_b
                    // if the question mark is reserved.
                    for (Character reservedCharacter : Platform.reservedCharacters()) {
                        sanitizedSegment = sanitizedSegment.replace(reservedCharacter.toString(), "_");
                    }
                    return sanitizedSegment;
                })
                .collect(Collectors.joining("/"));
        // Only the path is replaced; the scheme, host and other parts come from the original URI.
        return new URIBuilder(uri).setPath(sanitizedPath).build();
    }

    /**
     * Last resort match: picks the first path of a video, audio or image type whose file name contains
     * the item's base name, or whose base name is contained in the item's name.
     */
    private Path matchByContentType(RegularFile item, Collection<Path> paths) {
        // Only video, audio and image content is considered, both for the item and for the paths.
        Set<ClientContext> compatibles = Sets.newHashSet(ClientContext.VIDEO, ClientContext.AUDIO, ClientContext.IMAGE);
        Digest digest;
        try {
            digest = item.digest();
            if (!compatibles.contains(digest.clientContext())) {
                logger.trace("cannot match item {} of content type {}.", LogArguments.wrap((Object) item), digest);
                return null;
            }
        } catch (IOException e) {
            // If the item's digest cannot be read, the error is logged and the name heuristic
            // below still runs.
            logger.error("Error obtaining content type for item {}", LogArguments.wrap((Object) item));
        }
        // this is very much a heuristic
        return paths.stream()
                .filter(file -> {
                    // A path qualifies only if its extension maps to a digest with a compatible
                    // context; a null digest rejects it.
                    String extension = FileSupport.extensionOf(file.getFileName().toString());
                    Digest entryDigest = Digest.forExtension(extension);
                    return (entryDigest != null) && compatibles.contains(entryDigest.clientContext());
                })
                .filter(file -> (file.getFileName().toString().toLowerCase().contains(FileSupport.stripExtension(item.getName().toLowerCase())) || item.getName().toLowerCase().contains(FileSupport.stripExtension(file.getFileName().toString()).toLowerCase())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns a's root plus a's first (a's name count minus b's) names; for example, a = /x/y/z
     * and b = /p/q give /x, and equal counts give the bare root. b must not have more names than
     * a, or subpath throws.
     */
    private Path commonAncestor(Path a, Path b) {
        if (a.getNameCount() == b.getNameCount()) {
            return a.getRoot();
        }
        return a.getRoot().resolve(a.subpath(0, (a.getNameCount() - b.getNameCount())));
    }

    private String statusMessage(List<ItemMatcherViewModel> matched, ImportOverwritePolicy mergePolicy) {
        // Counts matched items, then matched items that are also selected.
        long foundMatches = matched.stream()
                .map(ItemMatcherViewModel::getMatchedItem)
                .filter(Objects::nonNull)
                .count();
        long selectedMatches = matched.stream()
                .filter(ItemMatcherViewModel::isSelected)
                .map(ItemMatcherViewModel::getMatchedItem)
                .filter(Objects::nonNull)
                .count();

        // With no matches the user is asked to locate files, and with matches but none selected,
        // to select some. Otherwise the wrapper shows the selected count and the policy text,
        // which is empty when no policy is set.
        if (foundMatches == 0) {
            return Resources.getText("ImportMetadataDialog.StatusMessage.LocateFiles");
        }
        if (selectedMatches == 0) {
            return Resources.getText("ImportMetadataDialog.StatusMessage.SelectFiles");
        }

        String mergePolicyName = mergePolicy == null
                ? ""
                : Resources.getText("ImportMetadataDialog.StatusMessage.MergePolicy." + mergePolicy.name());

        return Resources.formatText("ImportMetadataDialog.StatusMessage.Wrapper",
                selectedMatches, mergePolicyName);
    }

    ImportOverwritePolicy getMergePolicy() {
        return mergePolicy.get();
    }

    SimpleObjectProperty<ImportOverwritePolicy> mergePolicyProperty() {
        return mergePolicy;
    }

    Map<Path, RegularFile> getFileMappings() {
        // Keeps only selected, matched items; toMap throws IllegalStateException if two of them
        // share a source path.
        return items.stream()
                .filter(vm -> vm.getMatchedItem() != null)
                .filter(ItemMatcherViewModel::isSelected)
                .collect(Collectors.toMap(ItemMatcherViewModel::getSourceFilename, ItemMatcherViewModel::getMatchedItem));
    }

    // getter

    ObservableList<ItemMatcherViewModel> getItems() {
        return items;
    }

    ObjectProperty<ItemMatcherViewModel> selectedItemProperty() {
        return selectedItem;
    }

    StringBinding statusBinding() {
        return status;
    }

    ButtonStateSetter hasMatchesProperty() {
        return hasMatches;
    }

    SimpleBooleanProperty busyProperty() {
        return busy;
    }

    // ----------------------------------------------------------------------------------------------------- factories

    public ImportContext createRequest() {
        // Saves the policy first, so a policy must be set, then builds the context from cache
        // options, policy, selected mappings and custom settings.
        saveMergePolicy();
        return new ImportContext(defaultOptions(), mergePolicy.get(), getFileMappings(), customSettings());
    }
}
