/*
 * Keeps browse items whose digest's client context falls into an enabled media group: video,
 * audio, image, or other for anything else. includeAll lets through every item that has a digest.
 * An item without a digest is logged as a warning and rejected, whatever the flags say.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.util.ClientContext;
import de.lanteno.util.Digest;
import de.lanteno.media.components.mediamanager.DataCategory;

import java.util.List;

class MediaTypeFilter extends Filter {
	final boolean includeAll;
	final boolean includeVideo;
	final boolean includeAudio;
	final boolean includeImage;
	final boolean includeOther;

	MediaTypeFilter(FilterFactory owner, DataCategory[] mediaTypes, boolean all, boolean video, boolean audio, boolean image, boolean other) {
		super(mediaTypes);
		this.includeAll = all;
		this.includeVideo = video;
		this.includeAudio = audio;
		this.includeImage = image;
		this.includeOther = other;
	}

	public boolean matches(BrowseItem browseItem) {
		Digest digest = browseItem.getDigest();
		if (digest == null) {
			BrowsePanel.LOG.warn("item without content type: {}", browseItem);
			return false;
		}

		ClientContext clientContext = digest.getClientContext();
		// Because && binds tighter than ||, this reads as: includeAll, or video and includeVideo,
		// or audio and includeAudio, or image and includeImage, or (none of those three and
		// includeOther). A null context therefore falls under other.
		return this.includeAll || clientContext == ClientContext.VIDEO
				&& this.includeVideo || clientContext == ClientContext.AUDIO
				&& this.includeAudio || clientContext == ClientContext.IMAGE
				&& this.includeImage || !(clientContext == ClientContext.AUDIO
				|| clientContext == ClientContext.VIDEO
				|| clientContext == ClientContext.IMAGE)
				&& this.includeOther;
	}

	@Override
	public List<DataCategory> getMediaTypes() {
		// Returns FILE_DATA regardless of the categories passed to the constructor.
		return Lists.newArrayList(DataCategory.FILE_DATA);
	}

	public boolean apply(Object browseItem) {
		return matches((BrowseItem) browseItem);
	}
}
