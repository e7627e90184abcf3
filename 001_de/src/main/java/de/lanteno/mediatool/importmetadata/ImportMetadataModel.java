/*
 * Pairs each metadata source path with a local media file for an import and tracks which pairs the
 * user has selected. The constructor fills the items from the existing metadata and starts a
 * background match against the initial files. A direct match compares filenames and falls back to
 * media type. A user's manual match from matchItem then serves as an anchor: matchRemainingPaths
 * maps the remaining source paths through the same folder layout. All matching runs off the event
 * thread, with busy set for its duration. The status text, the busy state and the final
 * ImportContext are all derived from the same observable item list.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.datastore.DataStore;
import de.lanteno.d.ObservableLists;
import de.lanteno.content.ContentType2;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MetadataOptions;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.dialog.BusyState;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImportMetadataModel {
	private final Logger log = LoggerFactory.getLogger(ImportMetadataModel.class);

	private static final String MERGE_POLICY_KEY = "mergePolicy";
	/**
	 * Stays null until loadPolicy runs or the dialog's combo sets it; statusMessage tolerates
	 * null, but savePolicy does not.
	 */
	private final SimpleObjectProperty<ImportOverwritePolicy> mergePolicy = new SimpleObjectProperty<>();
	private final ObservableList<ItemMatcherViewModel> items;
	private final ObjectProperty<ItemMatcherViewModel> selectedItem = new SimpleObjectProperty<>();
	private final StringBinding statusBinding;
	private final IndexControl itemSource;
	/**
	 * Active while at least one item is selected, regardless of whether that item has a match.
	 */
	private BusyState busyState = new BusyState(false);
	/**
	 * True while an async matching task runs; the dialog shows its loading overlay from it.
	 */
	private SimpleBooleanProperty busy = new SimpleBooleanProperty(false);;

	public ImportMetadataModel(
		IndexControl itemSource,
		List<DescriptiveMetaData> existingMetaData,
		Collection<FsNode> initialItems)
	{
		this.itemSource = itemSource;
		// The callback lists each item's source id, filename, matched item and selected
		// properties, so that the list listeners below can follow changes to those as well as
		// additions and removals.
		this.items = ObservableLists.observableListWithCallback(item -> new Observable[]{
			item.sourceIdProperty(),
			item.sourceFilenameProperty(),
			item.matchedItemProperty(),
			item.selectedProperty()});

		// Registered before any items are added, so the busy state is already right when
		// construction ends.
		this.items.addListener((ListChangeListener<ItemMatcherViewModel>)evt -> busyState.setActive(items.stream().anyMatch(ItemMatcherViewModel::isSelected)));

		// Each metadata entry becomes an unmatched item keyed by the path of its context URL; only
		// URISyntaxException is caught, and it skips just that entry.
		existingMetaData.forEach(metaData -> {
			try {
				items.add(ItemMatcherViewModel.create(
					null,
					Paths.get(metaData.getContextInfo().getUrl().toURI())));
			}
			catch (URISyntaxException e) {
				log.warn("Unable to create URI for item matcher view model from context info url.", e);
			}
		});

		// Sorting by source path fixes the order that unmatchedPaths and the content-type fallback
		// scan in.
		items.sort(Comparator.comparing(ItemMatcherViewModel::getSourceFilename));

		// Starts asynchronously, so matches may arrive after the constructor returns.
		matchInitialItems(ImmutableList.copyOf(initialItems));

		statusBinding = Bindings.createStringBinding(
			() -> statusMessage(items, mergePolicy.getValue()),
			items,
			mergePolicy);
	}

	protected abstract DataStore getPreferences();

	protected MetadataOptions createDefaultSettings() {
		return MetadataOptions.builder().setAll(true).build();
	}

	protected ImportCallback createExtraOptions() {
		return null;
	}

	/**
	 * Stores MERGE under the same key that loadPolicy reads.
	 */
	protected void resetPolicy()
	{
		getPreferences().putTransientString(MERGE_POLICY_KEY, ImportOverwritePolicy.MERGE.name());
	}

	protected void loadPolicy()
	{
		// ImportOverwritePolicy.valueOf throws unless the stored string is a constant name. resetPolicy or
		// savePolicy must have stored one first.
		this.mergePolicy.setValue(ImportOverwritePolicy.valueOf(getPreferences().getString(MERGE_POLICY_KEY)));
	}

	protected void savePolicy()
	{
		// Calls name() on the current policy, so a policy must be set before this runs.
		getPreferences().putString(MERGE_POLICY_KEY, getMergePolicy().name());
	}

	/**
	 * Used for a manual match: the chosen file is assigned and selected at once, then used as the
	 * only anchor for matching the rest in the background.
	 */
	void matchItem(ItemMatcherViewModel item, RegularFile item1)
	{
		item.setMatchedItem(item1);
		item.setSelected(true);

		busy.set(true);
		AsyncTasks.runAsync(() -> {
			matchRemainingPaths(Collections.singletonList(item));
			return null;
		})
		.exceptionally(t -> {
			log.error("Error processing item path mappings relative to item {}", LogFormatter.describe(item1), t);
			return null;
		})
		.thenRun(() -> busy.set(false));
	}

	private void matchInitialItems(ImmutableList<FsNode> initialItems) {
		busy.set(true);
		AsyncTasks.runAsync(() -> {
			List<RegularFile> files = Lists.newArrayList();
			// Folders contribute every file the ItemCollector visitor reaches; nodes that are
			// neither files nor folders are ignored.
			for (FsNode item : initialItems) {
				if (item instanceof RegularFile) {
					files.add((RegularFile) item);
				}
				else if(item instanceof Folder) {
					((Folder) item).accept(new ItemCollector(this, files));
				}
			}
			matchRemainingPaths(resolveMatches(files));
			return null;
		})
		.exceptionally(t -> {
			log.error("Error detecting paths for initial items.", t);
			return null;
		})
		.thenRun(() -> busy.set(false));
	}

	/**
	 * With no initial files, each source path that exists on disk is matched instead, which
	 * normally pairs the path with its own file.
	 */
	private List<ItemMatcherViewModel> resolveMatches(Collection<RegularFile> files) {
		ThreadChecks.assertNotEventDispatchThread();
		List<ItemMatcherViewModel> matched = Lists.newArrayList();
		if (files.isEmpty()) {
			matched.addAll(mapItemsToPaths(readItemMetadata()));
		}
		else {
			matched.addAll(mapItemsToPaths(files));
		}
		return matched;
	}

	private List<ItemMatcherViewModel> mapItemsToPaths(Collection<RegularFile> files)
	{
		ThreadChecks.assertNotEventDispatchThread();
		List<ItemMatcherViewModel> matched = Lists.newArrayList();
		files.forEach(file -> {
			// unmatchedPaths is recomputed for each file, so a path taken by an earlier file is
			// not offered again.
			Path matchingPath = findMatchingPath(file, unmatchedPaths());
			if (matchingPath != null)
			{
				log.debug("New descriptive metadata mapping found {} -> {}", LogFormatter.describe(matchingPath), LogFormatter.describe(file));
				// Only the first item with an equal source path is updated; matches found here are
				// also selected and returned as anchors.
				items.stream().filter(m -> m.getSourceFilename().equals(matchingPath)).findFirst()
				.ifPresent(m -> {
					m.setMatchedItem(file);
					m.setSelected(true);
					matched.add(m);
				});
			}
			else {
				log.debug("No match found in descriptive metadata import for item {}", LogFormatter.describe(file));
			}
		});
		return matched;
	}

	/**
	 * Paths whose conversion throws are printed and dropped, as are files that do not exist; the
	 * Set removes entries that are equal.
	 */
	private Set<RegularFile> readItemMetadata()
	{
		ThreadChecks.assertNotEventDispatchThread();
		return items.stream()
			.map(i -> {
				try {
					return FileUtils.toItem(i.getSourceFilename().toFile());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			})
			.filter(Objects::nonNull)
			.filter(FsNode::exists)
			.collect(Collectors.toSet());
	}

	private List<Path> unmatchedPaths() {
		return items.stream()
			.filter(m -> m.getMatchedItem() == null)
			.map(ItemMatcherViewModel::getSourceFilename)
			.collect(Collectors.toList());
	}

	// Uses the folder layout of already matched items to locate files for the remaining source paths.
	private void matchRemainingPaths(List<ItemMatcherViewModel> matched)
	{
		ThreadChecks.assertNotEventDispatchThread();

		// Collected once before the loop, so matches made during this call do not add extensions.
		// Lowercasing uses Locale.ENGLISH so that the result does not depend on the default
		// locale.
		Set<String> extensions = items.stream()
			.filter(Objects::nonNull)
			.map(ItemMatcherViewModel::getMatchedItem)
			.filter(Objects::nonNull)
			.map(f -> FileUtils.getExtension(f.getName()))
			.filter(Objects::nonNull)
			.map(e -> e.toLowerCase(Locale.ENGLISH))
			.collect(Collectors.toUnmodifiableSet());

		for (ItemMatcherViewModel m: matched)
		{
			// Once nothing is left unmatched, the whole method ends.
			List<Path> paths = unmatchedPaths();
			if (paths.isEmpty()) {
				return;
			}

			// sourceRoot is the matched file's folder and targetParent is the metadata path's
			// folder; if either has no parent, the method returns and skips any remaining anchors.
			Path sourceRoot = FileUtils.fromResource(m.getMatchedItem()).toPath().toAbsolutePath().getParent();
			Path targetParent = m.getSourceFilename().normalize().getParent();
			if (sourceRoot == null || targetParent == null) {
				return;
			}

			// Example: a matched /media/lib/Show/S1/ep1.mkv and source
			// /backup/meta/Show/S1/ep1.nfo; if commonSuffixPath yields Show/S1, basePath becomes
			// /media/lib and /backup/meta/Show/S1/ep2.nfo maps to /media/lib/Show/S1/ep2.nfo.
			Optional<Path> targetRoot = FileUtils.commonSuffixPath(Lists.newArrayList(sourceRoot, targetParent));
			final Path basePath;
			if (targetRoot.isPresent()) {
				basePath = commonAncestor(sourceRoot, targetRoot.get());
			}
			else {
				basePath = sourceRoot;
			}

			for (Path unmatched: paths)
			{
				// An indirect match made for an earlier path in this loop may already have claimed
				// this one.
				if (!unmatchedPaths().contains(unmatched)) {
					log.trace("{} has recently been matched, ignoring.", LogFormatter.describe(unmatched));
					continue;
				}

				log.trace("non matched source path: {}", unmatched);
				Path virtualMetaPath = basePath.resolve(targetRoot.isPresent() ?
					targetRoot.get().resolve(targetParent.relativize(unmatched)) :
					targetParent.relativize(unmatched));

				AtomicReference<RegularFile> ref = new AtomicReference<>();

				findmatchable:
				try {
					log.trace("matchable item path: {}", virtualMetaPath);
					Optional<RegularFile> match = itemSource.findMetadataByFile(virtualMetaPath.toFile()).stream()
						.filter(FsNode::exists)
						.filter(FsNode::isFile)
						.map(FsNode::toFile)
						.findFirst();
					if (!match.isPresent()) {
						log.trace("original item does not exist, checking already matched extensions {}", extensions);
						// Tries the same path under each extension seen among matched items, for
						// example ep2.nfo looked up as ep2.mkv; the labeled break leaves the try
						// block at the first hit.
						for (String extension: extensions)
						{
							File candidateFile = FileUtils.withExtension(virtualMetaPath.toFile(), extension);
							match = itemSource.findMetadataByFile(candidateFile).stream()
								.filter(FsNode::exists)
								.filter(FsNode::isFile)
								.map(FsNode::toFile)
								.findFirst();
							if (match.isPresent())
							{
								ref.set(match.get());
								break findmatchable;
							}
						}
					}
					else {
						ref.set(match.get());
					}
				}
				catch (Exception e) {
					log.warn("Error obtaining resources for matchable item path {}", LogFormatter.describe(virtualMetaPath));
				}

				if (ref.get() != null) {
					// The found file is matched by name like any other file, so it may pair with a
					// different path or with none. Matches made here are not selected and
					// therefore stay out of getMatchedFiles until the user ticks them.
					Path indirectMetaDataPath = findMatchingPath(ref.get(), unmatchedPaths());
					if (indirectMetaDataPath != null) {
						log.debug("New indirect descriptive metadata mapping found {} -> {}", LogFormatter.describe(indirectMetaDataPath), LogFormatter.describe(ref));
						items.stream().filter(v -> v.getSourceFilename().equals(indirectMetaDataPath)).findFirst()
							.ifPresent(v -> v.setMatchedItem(ref.get()));
					}
					else {
						log.debug("No indirect match found in descriptive metadata import for item {}", LogFormatter.describe(ref));
					}
				}
			}
		}
	}

	/**
	 * Compares filenames case-insensitively. A single hit wins outright, several hits go to
	 * pickBestPath, and with no hit the whole collection goes to matchByContentType.
	 */
	private Path findMatchingPath(RegularFile item, Collection<Path> paths) {
		List<Path> filenameMatches = paths.stream()
			.filter(p -> p.getFileName().toString().equalsIgnoreCase(item.getName()))
			.collect(Collectors.toList());

		if (filenameMatches.size() == 1) {
			return filenameMatches.get(0);
		}
		else if (filenameMatches.size() > 1) {
			return pickBestPath(item, filenameMatches);
		}

		return matchByContentType(item, paths);
	}

	private Path pickBestPath(RegularFile item, Collection<Path> paths) {
		return paths.stream()
		.max(Comparator.comparingInt(p -> scorePath(item, p)))
		.orElse(null);
	}

	/**
	 * Scores by the name count of the shared trailing part: /media/Show/S1/ep1.mkv against
	 * /x/Show/S1/ep1.mkv scores 3 if commonSuffixPath yields Show/S1/ep1.mkv, and 0 when it yields
	 * nothing.
	 */
	private int scorePath(RegularFile item, Path p) {
		return FileUtils.commonSuffixPath(Sets.newHashSet(
			FileUtils.fromContent(item).toPath().toAbsolutePath(),
			p.normalize()))
			.map(Path::getNameCount)
			.orElse(0);
	}

	/**
	 * Handles only video, audio and image items, and returns the first path in collection order
	 * whose extension is one of those media types. One base name must also contain the other:
	 * Holiday.mp4 pairs with holiday_2019.mov if .mov maps to video.
	 */
	private Path matchByContentType(RegularFile item, Collection<Path> paths) {
		Set<MediaType> mediaTypes = Sets.newHashSet(MediaType.VIDEO, MediaType.AUDIO, MediaType.IMAGE);

		try {
			ContentType2 type = item.getContentType();
			if (!mediaTypes.contains(type.getMediaType())) {
				log.trace("cannot match item {} of content type {}.", LogFormatter.describe(item), type);
				return null;
			}
		}
		catch (IOException e) {
			log.error("Error obtaining content type for item {}", LogFormatter.describe(item));
		}

		return paths.stream()
			.filter(p -> {
				String extension = FileUtils.getExtension(p.getFileName().toString());
				ContentType2 type = ContentType2.fromExtension(extension);
				return type != null && mediaTypes.contains(type.getMediaType());
			})
			.filter(p ->
				p.getFileName().toString().toLowerCase().contains(FileUtils.removeExtension(item.getName().toLowerCase()))
				|| item.getName().toLowerCase().contains(FileUtils.removeExtension(p.getFileName().toString()).toLowerCase()))
			.findFirst()
			.orElse(null);
	}

	// Removes as many trailing name elements from the path as the suffix has.
	private Path commonAncestor(Path path, Path suffix) {
		// For example, /media/lib/Show/S1 with suffix Show/S1 gives /media/lib, and a suffix as
		// long as the path leaves only the root.
		if (path.getNameCount() == suffix.getNameCount()) {
			return path.getRoot();
		}

		return path.getRoot().resolve(path.subpath(0, path.getNameCount() - suffix.getNameCount()));
	}

	/**
	 * Shows the locate prompt while nothing is matched and the select prompt while no matched item
	 * is selected. Otherwise it counts the selected matched items: 3 selected matches under a
	 * policy gives the wrapper text with 3 and that policy's text.
	 */
	private String statusMessage(List<ItemMatcherViewModel> items, ImportOverwritePolicy policy) {
		long matched = items.stream().map(ItemMatcherViewModel::getMatchedItem).filter(Objects::nonNull).count();
		long selected = items.stream()
			.filter(ItemMatcherViewModel::isSelected)
			.map(ItemMatcherViewModel::getMatchedItem)
			.filter(Objects::nonNull)
			.count();
		if (matched == 0) {
			return Resources.getText("ImportMetadataDialog.StatusMessage.LocateFiles");
		}

		if (selected == 0) {
			return Resources.getText("ImportMetadataDialog.StatusMessage.SelectFiles");
		}

		String mergePolicyText = policy == null ? "" : Resources.getText("ImportMetadataDialog.StatusMessage.MergePolicy." + policy.name());
		return Resources.formatText("ImportMetadataDialog.StatusMessage.Wrapper", selected, mergePolicyText);
	}

	ImportOverwritePolicy getMergePolicy() {
		 return mergePolicy.get();
	}

	SimpleObjectProperty<ImportOverwritePolicy>mergePolicyProperty() {
		return mergePolicy;
	}

	/**
	 * Only selected items that have a match are included; Collectors.toMap throws
	 * IllegalStateException if two of them share a source path.
	 */
	Map<Path, RegularFile> getMatchedFiles() {
		return items.stream()
			.filter(v -> v.getMatchedItem() != null)
			.filter(ItemMatcherViewModel::isSelected)
			.collect(Collectors.toMap(ItemMatcherViewModel::getSourceFilename, ItemMatcherViewModel::getMatchedItem));
	}

	ObservableList<ItemMatcherViewModel> getItems() {
		return items;
	}

	ObjectProperty<ItemMatcherViewModel> selectedItemProperty() {
		return selectedItem;
	}

	StringBinding statusProperty() {
		return statusBinding;
	}

	BusyState getStatusHolder() {
		return busyState;
	}

	SimpleBooleanProperty busyProperty() {
		return busy;
	}

	/**
	 * Persists the merge policy first, so it must not be null; the options enable every metadata
	 * setting by default.
	 */
	public ImportContext createResult() {
		savePolicy();
		return new ImportContext(createDefaultSettings(), mergePolicy.get(), getMatchedFiles(), createExtraOptions());
	}
}
