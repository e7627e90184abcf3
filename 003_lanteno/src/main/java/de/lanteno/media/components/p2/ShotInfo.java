/*
 * Models a P2 shot as tracks of essence files, plus separate lists of proxies and thumbnails. The
 * primary file concatenates each track's essences and then combines the results as layers. The
 * secondaries flatten all track essences, and the first of them serves as the thumbnail and the
 * label. ShotInfoXml fills and writes these lists.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.folders.Clip2;
import de.lanteno.media.components.folders.MediaContainer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShotInfo extends Clip2 {

	@SuppressWarnings("unused")
	private static final Logger LOG = LoggerFactory.getLogger(ShotInfo.class);

	private List<TrackInfo> tracks;
	private List<RegularFile> proxies;
	private List<RegularFile> thumbnails;
	
	protected ShotInfo(MediaContainer parent) {
		super(parent);
		tracks = Lists.newArrayList();
		proxies = Lists.newArrayList();
		thumbnails = Lists.newArrayList();
	}
	
	public void addTrack(TrackInfo track) {
		tracks.add(track);
	}

	public void addProxy(RegularFile proxy) {
		proxies.add(proxy);
	}

	public void addThumbnail(RegularFile thumbnail) {
		thumbnails.add(thumbnail);
	}

	@Override
	public String getLabel() {
		RegularFile thumbnail = getThumbnail();
		return thumbnail != null ? thumbnail.getName() : null;
	}

	@Override
	public RegularFile getPrimary() {
		// With tracks VIDEO[a,b] and AUDIO[c], combineLayers receives concatenate(a,b) and
		// concatenate(c), in track order.
		return de.lanteno.media.av.concat.MediaConcat.combineLayers(tracks.stream().map(track -> de.lanteno.media.av.concat.MediaConcat.concatenate(track.getEssences())).collect(Collectors.toList()));
	}

	@Override
	public List<RegularFile> getSecondaries() {
		return tracks.stream()
			.flatMap(track -> track.getEssences().stream())
			.collect(Collectors.toList());
	}

	@Override
	@Nonnull
	public List<FsNode> getProxies() {
		RegularFile thumbnail = getThumbnail();
		// The single proxy reported is the thumbnail essence itself, not an entry of the proxies
		// list.
		return thumbnail != null ? Collections.singletonList(thumbnail) : Collections.emptyList();
	}

	public List<RegularFile> getProxyFiles() {
		return proxies;
	}

	public List<RegularFile> getThumbnails() {
		return thumbnails;
	}
	
	@Override
	@Nullable
	public RegularFile getThumbnail() {
		// This is the first essence of the first track that has any, not an entry of thumbnails.
		// It is null when every track is empty, which also makes getLabel null.
		List<RegularFile> secondaries = getSecondaries();
		return secondaries.size() > 0 ? secondaries.get(0) : null;
	}

	@Override
	public RegularFile getProxySecondary() {
		// Returns null when no proxy file was added.
		return !proxies.isEmpty() ? proxies.get(0) : null;
	}

	@Override
	public RegularFile getThumbnailFile() {
		// Always null for P2 shots.
		return null;
	}

	public List<TrackInfo> getTracks() {
		return tracks;
	}
	
	@Override
	public boolean hasSidecar() {
		// A sidecar means some track holds more than one essence; shots whose tracks each hold a
		// single file report false.
		return tracks.stream().anyMatch(track -> track.getEssences().size() > 1);
	}
	
}
