/*
 * Adds to a shot an ordered list of proxy files, filled by R3dSourceParser or R3dProxyCodec. The
 * thumbnail, rather than the proxies, drives primary and proxy reporting, while the proxy list
 * decides spanning and the thumbnail file.
 */
package de.lanteno.media.components.folders.r3d;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.ShotInfo;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;

public class R3dShotInfo extends ShotInfo {

	private List<RegularFile> proxies;
	
	public R3dShotInfo(MediaContainer parent) {
		super(parent);
		
		proxies = Lists.newArrayList();
	}

	public void addProxy(RegularFile proxy) {
		proxies.add(proxy);
	}

	public List<RegularFile> getProxyEntries() {
		return proxies;
	}

	/**
	 * Returns null when no proxy was added. findEssence uses this to tell the first proxy (PROXY)
	 * from later ones (PROXY_SECONDARY).
	 */
	public RegularFile getFirstProxy() {
		return !proxies.isEmpty() ? proxies.get(0) : null;
	}

	@Override
	@Nonnull
	public List<FsNode> getProxies() {
		// Reports the folder that holds the thumbnail, not the proxy list; the result is empty
		// when there is no thumbnail.
		RegularFile thumbnail = getThumbnail();
		return thumbnail != null ? Collections.singletonList(thumbnail.getParent()) : Collections.emptyList();
	}

	@Override
	public RegularFile getPrimary() {
		return getThumbnail();
	}

	@Override
	public boolean isSpanned() {
		// Two or more proxies count as spanned; a single proxy or none does not.
		return proxies.size() > 1;
	}

	@Override
	public RegularFile getThumbnailFile() {
		// All proxies are joined through MediaConcat in list order, which is name order when
		// R3dSourceParser built the shot.
		return de.lanteno.media.av.concat.MediaConcat.concatenate(proxies);
	}
}
