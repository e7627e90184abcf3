/*
 * Picks the camera or creative lookup table to apply to an input file for thumbnail output. A
 * location string from the output settings becomes a LUT option, which applyLut then resolves.
 * None and embedded give nothing, and metadata reads the LUT name from the file's descriptive
 * metadata. Automatic lets the LUT manager choose by item, and anything else is looked up by ID in
 * the category.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileUtils;
import de.lanteno.me.resource.ThumbnailOutput;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.io.File;
import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LutResolver {

	private static final Logger logger = LoggerFactory.getLogger(LutResolver.class);

	private final MediaInputResolver pathResolver;
	private final LutManager lutProvider;
	private final DescriptiveMetadataStore metadataReader;

	public LutResolver(MediaInputResolver pathResolver, LutManager lutProvider, DescriptiveMetadataStore metadataReader) {
		super();
		this.pathResolver = pathResolver;
		this.lutProvider = lutProvider;
		this.metadataReader = metadataReader;
	}

	public Optional<LutItem> findCameraLut(FsNode input, ThumbnailOutput output) {
		return findLut(LutCategory.CAMERA_LUTS, output.cameraLut(), input);
	}

	public Optional<LutItem> findCreativeLut(FsNode input, ThumbnailOutput output) {
		return findLut(LutCategory.CREATIVE_LUTS, output.creativeLut(), input);
	}

	/**
	 * Empty when no location is given or the input is not a file. Also empty when applyLut
	 * returns null, because map drops null results.
	 */
	private Optional<LutItem> findLut(LutCategory category, String lutLocation, FsNode input) {
		return Optional.ofNullable(lutLocation)
				.filter(ignore -> input.isFile())
				.map(this::toLutSource)
				.map(lutSource -> applyLut(category, lutSource, FsNode.toFile(input)));
	}

	/**
	 * Expects a non-null location, which findLut ensures. An absolute path that fails to parse, or
	 * names no existing file, is kept verbatim; otherwise the parsed URI's ASCII form is used, or
	 * an empty string when parsing failed. Example: "/missing/x.cube" with no such file stays
	 * "/missing/x.cube".
	 */
	public LutOption toLutSource(String lutLocation) {
		LutOption lutSource;
		URI lutUri = pathResolver.parseUri(lutLocation).orElse(null);
		if (lutLocation.startsWith("/") && (lutUri == null || !new File(lutUri).exists())) {
			lutSource = LutOption.of(lutLocation);
		} else {
			lutSource = LutOption.of(lutUri == null ? "" : lutUri.toASCIIString());
		}
		return lutSource;
	}

	LutItem applyLut(LutCategory category, LutOption lutLocation, RegularFile input) {
		if (lutLocation.isNone()) {
			return null;
		}
		if (lutLocation.isEmbedded()) {
			logger.warn("Embedded LUTs not yet supported");
			return null;
		}
		// The name read from metadata replaces the option, then goes through the same automatic or
		// by-ID lookup as a direct setting.
		if (lutLocation.isMetadata()) {
			String lutName = null;
			try {
				// The reader takes the library's content form; a failure is caught below and no LUT is
				// applied.
				DescriptiveMetaData metadata = metadataReader.loadMetadataForContext(FileUtils.toContent(FileHelper.resourceToFile(input)));
				if (metadata != null) {
					// The category picks which of the two metadata fields is read.
					lutName = LutCategory.CAMERA_LUTS.equals(category) ? metadata.getCameraLut() : metadata.getCreativeLut();
				}
			} catch (Exception e) {
				logger.warn("Error extracting descriptive metadata, applying no LUT", e);
			}
			// A missing or empty name, including after a read error, applies no LUT.
			if (Strings.isNullOrEmpty(lutName)) {
				return null;
			}
			lutLocation = LutOption.of(lutName);
		}

		Optional<LutItem> lut;
		// Otherwise getId serves as the name to find within the category.
		if (lutLocation.isAutomatic()) {
			lut = lutProvider.getLutForItem(category, input);
		} else {
			lut = lutProvider.findLutByName(category, lutLocation.getId());
		}

		return lut.orElse(null);
	}
}
