/*
 * Abstract base for a clip held by a media container. Subclasses supply the label, the primary and
 * secondary essence files, the proxies and the thumbnail. The container reference is fixed at
 * construction. Sidecar and spanning default to false, and shot metadata defaults to null, unless
 * a subclass overrides them.
 */
package de.lanteno.media.components.folders;

import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

public abstract class Clip2 {

	/**
	 * Role a file plays within a clip; FcpxmlFolder.findEssence returns one paired with the owning
	 * clip.
	 */
	public enum EssenceRole {
		PRIMARY_ESSENCE,
		SECONDARY_ESSENCE,
		PROXY,
		PROXY_SECONDARY,
		THUMBNAIL
	}

	protected final MediaContainer folder;

	protected Clip2(MediaContainer folder) {
		this.folder = folder;
	}

	public MediaContainer getFolder() {
		return folder;
	}

	public abstract String getLabel();

	public abstract RegularFile getPrimary();
	public abstract List<RegularFile> getSecondaries();

	@Nonnull
	public abstract List<FsNode> getProxies();

	@Nullable
	public abstract RegularFile getThumbnail();

	public abstract RegularFile getProxySecondary();

	public abstract RegularFile getThumbnailFile();

	public boolean hasSidecar() {
		return false;
	}

	public boolean isSpanned() {
		return false;
	}

	public DescriptiveMetaData getShotInfo() {
		return null;
	}
}
