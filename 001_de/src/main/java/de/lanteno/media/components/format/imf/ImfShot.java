/*
 * Presents one IMF composition playlist as a shot. Each segment's asset id is resolved through the
 * asset map to a file under the handler's root. Layers are built per track index across all
 * sequences; each layer is then concatenated and the layers are combined to produce the best
 * essence. The first essence is the first segment of the first main image track in the first
 * sequence. Nothing is cached, so each call rebuilds its layers or lookups from the playlist.
 */
package de.lanteno.media.components.format.imf;

import com.google.common.collect.Lists;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.concat.MediaConcat;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImfShot extends ShotInfo {

	private CompositionPlaylist playlist;
	private AssetMap assetMap;

	public ImfShot(MediaHandler format, CompositionPlaylist playlist, AssetMap assetMap) {
		super(format);
		this.playlist = playlist;
		this.assetMap = assetMap;
	}

	@Override
	public String getName() {
		return playlist.getId();
	}

	/**
	 * Layer i gathers the segments of track i from every sequence in order, each repeated
	 * repeatCount times. For example, two sequences of two tracks give two layers, and layer 0
	 * holds the segments of both first tracks.
	 */
	private List<Layer> buildLayers() {
		Map<UUID, String> assetMap = this.assetMap.getPathsById();
		List<Sequence> sequences = playlist.getSequences();
		List<Layer> layers = new ArrayList<>();
		// The first sequence decides how many layers exist; with no sequences, get(0) throws
		// IndexOutOfBoundsException.
		int layerCount = sequences.get(0).getTracks().size();
		for (int i = 0; i < layerCount; i++) {
			layers.add(new Layer());
		}
		for (Sequence sequence : sequences) {
			List<Track> tracks = sequence.getTracks();
			for (int i = 0; i < tracks.size(); i++) {
				for (EssenceSegment segment : tracks.get(i).getSegments()) {
					String path = assetMap.get(segment.getAssetId());
					RegularFile file = handler.getRoot().resolveFile(path);
					TimeBase frameRate = segment.getFrameRate();
					// Start and end times are stored on each item, but getBestEssence uses only
					// the file.
					TimeValue startTime = TimeValue.of(segment.getStartFrame(), frameRate);
					TimeValue stopTime = TimeValue.of(segment.getEndFrame(), frameRate);
					long repeat = segment.getRepeatCount();
					for (int r = 0; r < repeat; r++) {
						layers.get(i).addItem(new LayerItem(file, startTime, stopTime));
					}
				}
			}
		}
		return layers;
	}

	@Override
	public RegularFile getBestEssence() {
		// Concatenates each layer's files in order, then combines the per-layer results into one
		// file through MediaConcat.
		List<Layer> layers = buildLayers();
		List<RegularFile> concatenated = layers.stream().map(
				l -> MediaConcat.concatenate(l.getItems().stream().map(LayerItem::getItem).collect(Collectors.toList())))
				.collect(Collectors.toList());
		return MediaConcat.combineLayers(concatenated);
	}

	@Override
	public List<RegularFile> getEssences() {
		// The set removes duplicates when several segments share an asset, so the returned list
		// has no defined order.
		Set<RegularFile> files = new HashSet<>();
		Map<UUID, String> assetMap = this.assetMap.getPathsById();
		List<Sequence> sequences = playlist.getSequences();
		for (Sequence sequence : sequences) {
			List<Track> tracks = sequence.getTracks();
			for (int i = 0; i < tracks.size(); i++) {
				for (EssenceSegment segment : tracks.get(i).getSegments()) {
					String path = assetMap.get(segment.getAssetId());
					files.add(handler.getRoot().resolveFile(path));
				}
			}
		}
		return Lists.newArrayList(files);
	}

	@Override
	@Nonnull
	public List<FsNode> getEntries() {
		// Only the first essence is listed as an entry, or nothing when the playlist has no image
		// segment.
		RegularFile firstEssence = getFirstEssence();
		return firstEssence != null ? Collections.singletonList(firstEssence) : Collections.emptyList();
	}

	@Nullable
	@Override
	public RegularFile getFirstEssence() {
		List<Sequence> sequences = playlist.getSequences();
		if (sequences.size() == 0) {
			return null;
		}
		Sequence sequence = sequences.get(0);
		// Audio tracks are skipped; only the first main image track counts.
		Track firstImageTrack = sequence.getTracks().stream().filter(t -> t.getType() == TrackType.MAIN_IMAGE_SEQUENCE)
				.findFirst().orElse(null);
		if (firstImageTrack == null) {
			return null;
		}
		List<EssenceSegment> segments = firstImageTrack.getSegments();
		if (segments.size() == 0) {
			return null;
		}
		EssenceSegment essenceSegment = segments.get(0);
		// The id map is rebuilt here just for this single lookup.
		return handler.getRoot().resolveFile(assetMap.getPathsById().get(essenceSegment.getAssetId()));
	}

	@Override
	public RegularFile getProxy() {
		return null;
	}

	@Override
	public RegularFile getThumbnail() {
		return null;
	}

	public FsPath getPath() {
		return playlist.getPath();
	}

	@Override
	public boolean hasMultipleEssences() {
		// True when any layer holds more than one item, counting repeats, so a single segment with
		// repeat count 2 already counts as multiple.
		return buildLayers().stream().anyMatch(layer -> layer.getItems().size() > 1);
	}

}
