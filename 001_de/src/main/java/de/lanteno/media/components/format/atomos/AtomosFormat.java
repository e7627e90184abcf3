/*
 * Detects folders of Atomos recordings and supplies their handler and serializer. A folder matches
 * when any non-hidden file is a .mov whose base name fits the shot pattern. Matching folders get
 * an AtomosShotInfo handler, and the metadata store passed to getInstance is handed on to each
 * AtomosStorage serializer. The MOV and FCPXML filters are package-visible so the handler can
 * reuse them when it lists the same folder.
 */
package de.lanteno.media.components.format.atomos;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.Serializer;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomosFormat extends MediaFormat {
	private static final Logger LOG = LoggerFactory.getLogger(AtomosFormat.class);

	static final String MOV_EXTENSION = "mov";
	static final String FCPXML_EXTENSION = "fcpxml";

	private static final List<String> EXTENSIONS = Lists.newArrayList(MOV_EXTENSION);

	private static AtomosFormat INSTANCE = null;
	/**
	 * The base name must end in _S, three digits, _S, three digits, _T, three digits. For example
	 * CLIP_S001_S002_T003 matches, while CLIP_S1_S002_T003 does not.
	 */
	private static final String SHOT_NAME_PATTERN = "^.*_S\\d{3}_S\\d{3}_T\\d{3}$";

	/**
	 * The extension check ignores case, so CLIP_S001_S002_T003.MOV also passes. The pattern is
	 * tested against the name with its extension removed.
	 */
	static final Predicate<RegularFile> MOV_SHOT_FILTER = file -> file != null
			&& MOV_EXTENSION.equalsIgnoreCase(FileUtils.getExtension(file.getName()))
			&& FileUtils.removeExtension(file.getName()).matches(SHOT_NAME_PATTERN);
	static final Predicate<RegularFile> FCPXML_FILTER = file -> file != null && FCPXML_EXTENSION.equalsIgnoreCase(FileUtils.getExtension(file.getName()));

	private DescriptiveMetadataStore storage;

	/**
	 * The instance is created and registered only on the first call. Later calls return that
	 * instance and ignore the storage they pass.
	 */
	public static MediaFormat getInstance(DescriptiveMetadataStore storage) {
		if (INSTANCE == null) {
			INSTANCE = new AtomosFormat("ATOMOS", storage);
			register("ATOMOS", INSTANCE, 1);
		}
		return INSTANCE;
	}

	private AtomosFormat(String name, DescriptiveMetadataStore storage) {
		super(name, EXTENSIONS);
		this.storage = storage;
	}

	@Override
	public MediaHandler createHandler(Folder root) {
		return new AtomosShotInfo(root, this);
	}

	@Override
	protected boolean matchesLayout(Folder folder) {
		try {
			// Stops at the first qualifying .mov, so a folder holding only an fcpxml file or
			// non-matching movies is not recognised.
			try (Listing<RegularFile> files = folder.filterFiles(entry -> entry != null && !entry.isHidden())) {
				for (RegularFile file : files) {
					if (AtomosFormat.MOV_SHOT_FILTER.test(file)) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception ex) {
			LOG.warn("Failed to run atomos container detection on folder {}", folder, ex);
		}
		return false;
	}

	@Override
	public boolean isRaw() {
		return true;
	}

	@Override
	public Serializer getSerializer() {
		// Each call builds a new serializer around the store given when the instance was created.
		return new AtomosStorage(this, storage);
	}
}
