/*
 * Finds media samples kept in a Volume, whose files get metadata from .sampleinfo sidecars via the
 * SampleMetaDataProvider registered in the constructor. fromProperties builds an instance from
 * system properties, turning name, path and tag settings into base predicates. findSamples
 * combines these with a caller predicate and walks the store with a SampleCollector. The name
 * lookups and copy helpers build on findSamples, and the incubatorActive flag, shared with
 * SampleCollector, decides whether the _incubator folder is searched and preferred.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import de.lanteno.base.NamePredicates;
import de.lanteno.content.ByteSource;
import de.lanteno.content.ByteSink;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.Folder;
import de.lanteno.content.FsFilters;
import de.lanteno.content.MediaFilters;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Volume;
import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleDb {
	
	static final Logger log = LoggerFactory.getLogger(SampleDb.class);
	
	public static final String SAMPLE_INFO_NAME = "sampleinfo";
	
	public static final String TEST_DATA_NAME = "testdata";
	
	public static final String DEFAULT_LOCATION = System.getProperty("user.home") + "/lanteno/samples";
	
	public static final String INCUBATOR_NAME = "_incubator";
	
	public void setIncubatorActive(boolean active) {
		incubatorActive = active;
	}
	
	/**
	 * Package-visible so SampleCollector can read it during a walk; while false the _incubator
	 * folder is skipped in every search.
	 */
	boolean incubatorActive = false;
	
	public boolean getIncubatorActive() {
		return incubatorActive;
	}
	
	public static SampleDb fromProperties() {
		List<Predicate<? super RegularFile>> preds = new ArrayList<>();
		
		String location = System.getProperty("lp.samples");
		// The literal ${LP_SAMPLES} is treated like an unset property, so an unresolved
		// placeholder falls back to the default location under the user's home.
		if (location == null || location.equals("${LP_SAMPLES}")) {
			location = DEFAULT_LOCATION;
			log.info("Using default sample db location {}", location);
		}
		
		// name filter
		String nameFilter = System.getProperty("lp.samples.filter.name");
		if (!Strings.isNullOrEmpty(nameFilter)) {
			log.debug("limiting samples to item names matching expression '" + nameFilter + "'");
			preds.add(FsFilters.matchingName(nameFilter));
		}
		
		// path filter
		String pathFilter = System.getProperty("lp.samples.filter.path");
		if (!Strings.isNullOrEmpty(pathFilter)) {
			log.debug("limiting samples to paths matching expression '" + pathFilter + "'");
			preds.add(FsFilters.matchingPath(pathFilter));
		}
		
		// config filters
		String tagFilter = System.getProperty("lp.samples.filter.tags");
		if (!Strings.isNullOrEmpty(tagFilter)) {
			log.debug("limiting samples to items containing tags '" + tagFilter + "'");
			// Each comma-separated entry adds its own predicate, and all must hold: e.g.
			// codec=h264,hdr adds a check that codec equals h264 and a check that key hdr exists.
			String[] tagConfigs = tagFilter.split(",");
			for (String nextTagConfig : tagConfigs) {
				String[] keyValue = nextTagConfig.split("=");
				String key = keyValue[0];
				String value = keyValue.length > 1 ? keyValue[1] : null;
				preds.add(value == null ? 
						SamplePredicates.hasConfigKeys(key) 
						: SamplePredicates.hasConfigValues(Collections.singletonMap(key, value)));
			}
		}
		
		try {
			log.debug("creating sample-db at " + location);
			// Only UncheckedIOException from opening the volume is wrapped as ResourceException;
			// other exceptions pass through unchanged.
			return new SampleDb(FileVolume.open(new File(location), true), preds);
		} catch (java.io.UncheckedIOException e) {
			throw new ResourceException("Error creating sample-db", e);
		}
	}
	
	
	private final Volume store;
	
	/**
	 * Base predicates applied to every search; the constructor copies the given list into this
	 * one, so later changes to the caller's list do not affect it.
	 */
	private final List<Predicate<? super RegularFile>> predicates = new ArrayList<>();
	
	public SampleDb(Volume store) {
		this(store, null);
	}
	
	public SampleDb(Volume store, List<Predicate<? super RegularFile>> predicates) {
		this.store = store;
		if (predicates != null) {
			this.predicates.addAll(predicates);
		}
		
		// Registers the provider that builds SampleInfo from sidecar files for this store's items.
		store.addMetaDataProvider(new SampleMetaDataProvider());
	}
	
	public List<RegularFile> findSamples(Predicate<? super RegularFile> p) {
		// The caller's predicate is narrowed to video, audio or image files not named sampleinfo,
		// and must hold together with all base predicates.
		Predicate<? super RegularFile> sampleInfoFilter = Predicates.and(p
				, Predicates.not(FsFilters.named(SAMPLE_INFO_NAME))
				, MediaFilters.ofTypes(MediaType.VIDEO, MediaType.AUDIO, MediaType.IMAGE));
		
		List<Predicate<? super RegularFile>> allPredicates = new ArrayList<>();
		allPredicates.addAll(predicates);
		if (p != null)
			allPredicates.add(sampleInfoFilter);
		
		Predicate<? super RegularFile> predicate = Predicates.and(allPredicates);
		
		ArrayList<RegularFile> result = new ArrayList<RegularFile>();
		// The walk fills result in visit order; an empty list means nothing matched.
		store.getRoot().accept(new SampleCollector(this, predicate, result));
		return result;
	}
	
	public RegularFile findSample(String sampleName) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(sampleName), "null or empty name not allowed");
		List<RegularFile> result = findSamples(NamePredicates.named(sampleName));
		// A missing sample raises IllegalArgumentException here, while the copy methods use
		// checkState and raise IllegalStateException.
		Preconditions.checkArgument(!result.isEmpty(), "no sample found with name " + sampleName);
		// Several matches are only logged; without an active incubator the first in walk order is
		// returned.
		if (result.size() != 1)
			log.warn(result.size() + " samples found with name " + sampleName);
		
		// With the incubator active, a match whose direct parent is the _incubator folder wins;
		// files in its subfolders do not count.
		if (incubatorActive) {
			if (result.stream().anyMatch(item -> item.getParent().equals(getVolume("_incubator")))) {
				RegularFile file = result.stream().filter(item -> item.getParent().equals(getVolume("_incubator")))
					.findFirst().get();
				log.warn("Returning incubator sample {}", file);
				return file;
			} else {
				log.warn("Incubator sample was expected but not found");
			}
		} 
		
		return result.get(0);
	}
	
	public Folder getVolume(String... nameComponents) {
		return store.getRoot().resolveFolder(nameComponents);
	}
	
	public void copyTestSampleTo(String testName, RegularFile target) {
		List<RegularFile> result = findSamples(NamePredicates.named(testName));
		Preconditions.checkState(!result.isEmpty(), "test sample '" + testName + "' not found");
		// Takes the first match in walk order, without findSample's incubator preference; an
		// existing target is replaced.
		RegularFile sourceFile = result.get(0);
		log.debug("copying sample {} to {}", sourceFile, target);
		try {
			// Both casts require the objects to also be ByteSource and ByteSink; an IOException
			// from the copy surfaces as UncheckedIOException.
			CopyBuilder.from((ByteSource) sourceFile).to((ByteSink) target).option(CopyOption.REPLACE_EXISTING).build().execute();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
	
	public RegularFile copyTestSampleToVolume(String testName, Folder volume) {
		List<RegularFile> result = findSamples(NamePredicates.named(testName));
		Preconditions.checkState(!result.isEmpty(), "test sample '" + testName + "' not found");
		RegularFile sourceFile = result.get(0);
		// The copy keeps the sample's file name inside the given folder, e.g. clip.mov lands as
		// clip.mov there, and that file is returned.
		RegularFile targetFile = volume.resolveFile(sourceFile.getName());
		log.debug("copying sample {} to {}", sourceFile, volume);
		try {
			CopyBuilder.from((ByteSource) sourceFile).to((ByteSink) targetFile).option(CopyOption.REPLACE_EXISTING).build().execute();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return targetFile;
	}
	
	public void importIncubatorSample(ByteSource source, String name) {
		// Import fails with IllegalStateException unless setIncubatorActive(true) was called
		// first.
		Preconditions.checkState(incubatorActive, "incubator not active");
		Preconditions.checkNotNull(source, "Null source as input source is not allowed.");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Null or empty sample name is not allowed.");
		
		try {
			// Opens the _incubator folder of this store as a separate file volume through its File
			// path, then resolves name at that volume's root.
			Volume volume = FileVolume.open(FileUtils.fromResource(this.getVolume("_incubator")), false);
			RegularFile targetFile = volume.getRoot().resolveFile(name);
			if (!targetFile.exists())
				targetFile.refresh();
			log.debug("copying reference sample to {}", targetFile);
			CopyBuilder.from(source).to((ByteSink) targetFile).option(CopyOption.REPLACE_EXISTING).build().execute();
		} catch (IOException ex) {
			throw new ResourceException("Error creating sample-db incubator volume", ex);
		}
	}
	
	public Volume getStore() {
		return store;
	}
}
