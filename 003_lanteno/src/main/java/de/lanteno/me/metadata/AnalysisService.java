/*
 * Turns one analysis request into one submitted analysis task. After a license check, each input
 * URI is resolved to a file-system node. An options builder is then filled from whichever of the
 * four optional sections are non-null. Sections whose target is kyno get fixed sizes, while other
 * targets need explicit sizes or are left off. Proxy generation also needs an existing transcoding
 * preset. The built options go to the pre-analysis service together with the nodes, and the
 * resulting task's ID is returned.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.content.FsNode;
import de.lanteno.inject.permission.PermissionChecker;
import de.lanteno.me.exception.UnlicensedFeatureException;
import de.lanteno.me.licensing.MediaEngineFeature;
import de.lanteno.me.resource.AnalysisInput;
import de.lanteno.me.resource.AnalysisKeyframesInput;
import de.lanteno.me.resource.AnalysisMetaDataInput;
import de.lanteno.me.resource.AnalysisProxyInput;
import de.lanteno.me.resource.AnalysisTarget;
import de.lanteno.me.resource.AnalysisThumbnailInput;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.metadata.preanalyze.AnalyzeOptions;
import de.lanteno.media.components.metadata.preanalyze.PreAnalyzeService;
import de.lanteno.media.components.proxystorage.ProxyStoragePolicy;
import de.lanteno.media.components.proxystorage.ProxyStorageRegistry;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AnalysisService {

	public static final Dimension2 THUMBNAIL_SIZE = Dimension2.of(512, 512);
	public static final Dimension2 KEYFRAME_SIZE = Dimension2.of(146, 120);

	/**
	 * Grid bound used for kyno keyframes when the request gives no frame count.
	 */
	private static final Dimension2 KEYFRAME_MAX_SIZE = Dimension2.of(460, 1000);
	/**
	 * Frame count for non-kyno keyframes when the request's frames value is null.
	 */
	private static final int DEFAULT_FRAME_COUNT = 10;

	private final PermissionChecker licenseChecker;
	private final PreAnalyzeService analysisService;
	private final MediaInputResolver pathResolver;
	private final ProxyStorageRegistry proxyOptionsProvider;
	private final PresetManager presetRepository;

	@Inject
	public AnalysisService(PermissionChecker licenseChecker, PreAnalyzeService analysisService, MediaInputResolver pathResolver,
			ProxyStorageRegistry proxyOptionsProvider, PresetManager presetRepository) {
		super();
		this.licenseChecker = licenseChecker;
		this.analysisService = analysisService;
		this.pathResolver = pathResolver;
		this.proxyOptionsProvider = proxyOptionsProvider;
		this.presetRepository = presetRepository;
	}

	@Nonnull
	public String analyze(@Nonnull AnalysisInput analysisInput, AnalysisMetaDataInput metaDataInput,
			AnalysisThumbnailInput thumbnailInput, AnalysisKeyframesInput keyframesInput, AnalysisProxyInput proxyInput) {
		// The license check runs first, so an unlicensed call fails before any URI is resolved.
		if (!licenseChecker.hasPermission(MediaEngineFeature.ANALYSIS)) {
			throw new UnlicensedFeatureException(MediaEngineFeature.ANALYSIS, "Analysis not permitted with active license");
		}

		// Each URI is resolved with the whole input as context, and the node list keeps the URI
		// order.
		List<FsNode> input = analysisInput.uri()
				.stream()
				.map(uri -> pathResolver.resolveInput(uri, analysisInput))
				.collect(Collectors.toList());

		AnalyzeOptions.Builder analyzeOptionsBuilder = AnalyzeOptions.newBuilder();
		// Metadata collection follows the recursive flag; a null flag counts as false through
		// Boolean.TRUE.equals.
		analyzeOptionsBuilder.setCollectMetadata(Boolean.TRUE.equals(analysisInput.recursive()));

		if (metaDataInput != null && AnalysisTarget.kyno.equals(metaDataInput.target())) {
			analyzeOptionsBuilder.setDetectTypes(true);
		}
		if (thumbnailInput != null) {
			// For kyno the fixed 512x512 size is used; otherwise toSize decides. If toSize returns
			// null, thumbnails stay off. Example: size null, width 640, height 360 gives 640x360.
			Dimension2 thumbnailSize = AnalysisTarget.kyno.equals(thumbnailInput.target()) ?
				THUMBNAIL_SIZE : toSize(thumbnailInput.size(), thumbnailInput.width(), thumbnailInput.height());
			if (thumbnailSize != null) {
				analyzeOptionsBuilder.setComputeThumbnails(true).setThumbnailSize(thumbnailSize);
			}
		}
		if (keyframesInput != null) {
			if (AnalysisTarget.kyno.equals(keyframesInput.target())) {
				analyzeOptionsBuilder.setExtractKeyframes(true).setTargetSize(KEYFRAME_SIZE);
				// An explicit frame count is used as is; without one, the grid bound is set
				// instead and no count is set.
				if (keyframesInput.frames() != null) {
					analyzeOptionsBuilder.setNumKeyframes(keyframesInput.frames());
				} else {
					analyzeOptionsBuilder.setGridSize(KEYFRAME_MAX_SIZE);
				}

			} else {
				Dimension2 keyframeSize = toSize(keyframesInput.size(), keyframesInput.width(), keyframesInput.height());
				// Example: frames null gives 10 frames, but nothing is enabled unless toSize
				// produced a size.
				int frameCount = keyframesInput.frames() != null ? keyframesInput.frames() : DEFAULT_FRAME_COUNT;
				if (keyframeSize != null) {
					analyzeOptionsBuilder.setExtractKeyframes(true).setTargetSize(keyframeSize).setNumKeyframes(frameCount);
				}
			}
		}
		// Only the kyno target turns on proxies; any other target leaves the proxy options unset.
		if (proxyInput != null && AnalysisTarget.kyno.equals(proxyInput.target())) {
			analyzeOptionsBuilder.setProxyItems(true);
			ProxyStoragePolicy proxyOptions = proxyOptionsProvider.getDefaultPolicy();
			if (proxyOptions != null) {
				analyzeOptionsBuilder.setFilter(proxyOptions);
			}
			// A null or empty preset name fails the whole call even though flags are already on
			// the builder, because no task is submitted.
			if (Strings.isNullOrEmpty(proxyInput.preset())) {
				throw new IllegalStateException("Please specify a transcoding preset to generate proxies.");
			} else {
				Preset preset = presetRepository.getPreset(proxyInput.preset());
				if (preset == null) {
					throw new IllegalStateException("Transcoding preset '" + proxyInput.preset() + "' does not exist. Cannot generate proxies.");
				}
				analyzeOptionsBuilder.setItems(Set.of(preset));
			}
		}

		// The task is submitted only here, after every check has passed.
		var runnableTask = analysisService.analyze(input, analyzeOptionsBuilder.build());
		return runnableTask.getId();
	}

	/**
	 * A square size wins over width and height. Returns null unless a square or both dimensions
	 * are given. Example: square 300 with width 100 gives 300x300.
	 */
	private Dimension2 toSize(Integer square, Integer width, Integer height) {
		if (square != null) {
			return Dimension2.of(square, square);
		}
		if (width != null && height != null) {
			return Dimension2.of(width, height);
		}
		return null;
	}
}
