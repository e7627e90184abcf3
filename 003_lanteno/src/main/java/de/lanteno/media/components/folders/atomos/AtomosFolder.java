/*
 * Recognises an Atomos recording folder when it directly holds a non-symlinked MOV file whose base
 * name ends in the _S###_S###_T### numbering. getInstance lazily builds one shared format and
 * registers it under ATOMOS with a depth of 1. It keeps the metadata store from its first call and
 * ignores later arguments. Matching folders become FcpxmlFolder containers, and the serializer
 * builds AtomosClip shots. The predicates are package-visible so FcpxmlFolder sorts files by the
 * same rules.
 */
package de.lanteno.media.components.folders.atomos;

import com.google.common.collect.Lists;

import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.Folder;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.folders.ContainerSerializer;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.ShotInfo;
import de.lanteno.media.components.folders.ShotInfoSerializer;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomosFolder extends MediaFormat {
	private static final Logger LOG = LoggerFactory.getLogger(AtomosFolder.class);
	static final String MOV_EXTENSION = "mov";
	static final String FCPXML_EXTENSION = "fcpxml";

	private static final List<String> MOV_LIST = Lists.newArrayList(MOV_EXTENSION);
	private static AtomosFolder instance = null;

	/**
	 * Tested against the name without its extension: A001_S001_S002_T003.mov matches, while
	 * A001_T003.mov does not.
	 */
	private static final String CLIP_NAME_PATTERN = "^.*_S\\d{3}_S\\d{3}_T\\d{3}$";

	/**
	 * The extension check ignores case, so .MOV and .mov both qualify.
	 */
	static final Predicate<RegularFile> IS_MOV_CLIP =
			e -> e != null && MOV_EXTENSION.equalsIgnoreCase(FileHelper.getExtension(e.getName()))
					&& FileHelper.removeExtension(e.getName()).matches(CLIP_NAME_PATTERN);

	static final Predicate<RegularFile> IS_FCPXML =
			e -> e != null && FCPXML_EXTENSION.equalsIgnoreCase(FileHelper.getExtension(e.getName()));

	private DescriptiveMetadataStore clipFactory;

	private AtomosFolder(String extensionLabel, DescriptiveMetadataStore factory) {
		super(extensionLabel, MOV_LIST);
		this.clipFactory = factory;
	}

	public static MediaFormat getInstance(DescriptiveMetadataStore factory) {
		if (instance == null) {
			instance = new AtomosFolder("ATOMOS", factory);
			register("ATOMOS", instance, 1);
		}
		return instance;
	}

	@Override
	public MediaContainer newFolder(Folder folder) {
		return new FcpxmlFolder(folder, this);
	}

	@Override
	protected boolean detect(Folder folder) {
		// Symlinked files are filtered out before any name test.
		try (Listing<RegularFile> entries =
				 folder.filterFiles(f -> f != null && !f.isSymlink())) {
			for (RegularFile file: entries) {
				if (IS_MOV_CLIP.test(file)) {
					return true;
				}
			}
		} catch (ResourceException e) {
			// A listing failure is logged, and the folder is reported as not Atomos instead of the
			// error propagating.
			LOG.warn("Failed to run atomos container detection on folder {}", folder, e);
		}
		return false;
	}

	@Override
	public boolean isAbsolute() {
		return true;
	}

	@Override
	public ContainerSerializer getSerializer() {
		return new ShotInfoSerializer(clipFactory) {
			@Override
			public ShotInfo createShotInfo(MediaContainer folder) {
				return new AtomosClip(folder);
			}
		};
	}
}
