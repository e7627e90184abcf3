/*
 * Recognises a folder as an Op Atom MXF container and supplies the objects that handle it. A
 * lazily created single instance registers itself under "OP_ATOM". Detection inspects one MXF file
 * in the folder, newFolder hands a matching folder to OpAtomShotParser for grouping, and the
 * serializer rebuilds each stored shot as an OpAtomClip.
 */
package de.lanteno.media.components.opatom;

import com.google.common.collect.Lists;

import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.components.folders.ContainerSerializer;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;
import de.lanteno.media.components.folders.ShotInfo;
import de.lanteno.media.components.folders.ShotInfoSerializer;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpAtomHandler extends MediaFormat {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpAtomHandler.class);

	public static final String CONTAINER_TYPE = "MXF";
	private static final List<String> SUPPORTED_EXTENSIONS
		= Lists.newArrayList(CONTAINER_TYPE);

	/**
	 * Fixed prefix that the file's alternative package ID must start with for the folder to count
	 * as Op Atom.
	 */
	private static final String OP_ATOM_UL_PREFIX = "060e2b34.04010102.0d010201.";

	private static OpAtomHandler instance = null;

	protected OpAtomHandler() {
		super("OP_ATOM", SUPPORTED_EXTENSIONS);
	}

	/**
	 * Creates and registers the instance on the first call; later calls return the same object
	 * without registering again.
	 */
	public static MediaFormat getInstance() {
		if (instance == null) {
			instance = new OpAtomHandler();
			register("OP_ATOM", instance, 1);
		}

		return instance;
	}

	@Override
	public MediaContainer newFolder(Folder r) {
		return new OpAtomShotParser(r, this);
	}

	/**
	 * Only the first MXF file the listing yields is examined, matched by extension ignoring case,
	 * so "clip.mxf" counts. Both IDs must be present, with the alternative one carrying the
	 * prefix. Any exception while opening or reading the file is logged and yields false.
	 */
	@Override
	protected boolean detect(Folder r) {
		try {
			try (Listing<RegularFile> files = r.filterFiles(
				file -> file != null && "MXF".equalsIgnoreCase(FileHelper.getExtension(file.getName())))) {

				Optional<RegularFile> firstMxf = files.first();
				if (firstMxf.isPresent()) {
					MediaFile mediaFile = firstMxf.get().adaptTo(MediaFile.class);
					String packageId = mediaFile.getMaterialPackageId();
					String umId = mediaFile.getAltPackageId();

					// check umId
					if (umId != null && umId.startsWith(OP_ATOM_UL_PREFIX)) {
						// if we find the packageId, we assume that this is a Op Atom container
						if (packageId != null) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to perform OP Atom container detection", e);
		}

		return false;
	}

	@Override
	public ContainerSerializer getSerializer() {
		return new ShotInfoSerializer() {
			@Override
			protected ShotInfo createShotInfo(MediaContainer mediaContainer) {
				return new OpAtomClip(mediaContainer);
			}
		};
	}
}
