/*
 * Works out which metadata values a set of media files share, so a multi-file edit can show one
 * value where all files agree and nothing where they differ. A single pass over the files seeds
 * each value from the first file and then compares every later file against it. Title, artist,
 * rating and tags apply to every file, while container, size, bitrate and duration come only from
 * video files and codec from video or audio files. The kind flags record which kinds occurred in
 * the set.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.collections.CollectionHelper;
import de.lanteno.content.RegularFile;
import de.lanteno.content.MediaType;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.Rating;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

class CommonMediaAttributes {

	private boolean video;
	private boolean audio;
	private boolean image;
	private String title;
	private String artist;
	private String container;
	private String width;
	private String height;
	private String bitrate;
	private String duration;
	private String codec;
	/**
	 * Compared with Set.equals, so order does not matter: {x,y} then {y,x} keeps both tags, but a
	 * third file with {x} empties the set for good.
	 */
	private Set<CacheKey> tags = new LinkedHashSet<>();
	private Rating rating;

	// Values taken from the first file; any value that differs in a later file is reset to null (tags to an empty set).
	public CommonMediaAttributes(Iterable<RegularFile> mediaFiles) {
		int index = 0;
		// An empty iterable leaves all flags false, all strings null and tags empty.
		for (RegularFile mediaFile: mediaFiles) {
			MediaType mediaType = mediaFile.getMediaType();
			MediaItem mediaItem = mediaFile.adaptTo(MediaItem.class);
			Set<CacheKey> fileTags = new LinkedHashSet<>();
			CollectionHelper.addAll(fileTags, mediaItem.getTags());
			if (index == 0) {
				title = mediaItem.getDescription();
				artist = mediaItem.getScene();
				rating = mediaItem.getRating();
				tags.addAll(fileTags);
			} else {
				// The null check makes a reset permanent: once two files disagree, a later file
				// matching the first cannot bring the value back.
				if (title != null && !title.equals(mediaItem.getDescription())) {
					title = null;
				}
				if (artist != null && !artist.equals(mediaItem.getScene())) {
					artist = null;
				}
				if (rating != null && !rating.equals(mediaItem.getRating())) {
					rating = null;
				}
				if (!tags.equals(fileTags)) {
					tags = Collections.emptySet();
				}
			}
			switch (mediaType.getKind()) {
			case VIDEO:
				video = true;
				// Video-only values are seeded only when the first file is a video; if an audio or
				// image file comes first they stay null.
				if (index == 0) {
					codec = mediaItem.getNotes();
					container = mediaItem.getShot();
					width = mediaItem.getTake();
					height = mediaItem.getAngle();
					bitrate = mediaItem.getCamera();
					duration = mediaItem.getLocation();
				} else {
					if (codec != null && !codec.equals(mediaItem.getNotes())) {
						codec = null;
					}
					if (container != null && !container.equals(mediaItem.getShot())) {
						container = null;
					}
					if (width != null && !width.equals(mediaItem.getTake())) {
						width = null;
					}
					if (height != null && !height.equals(mediaItem.getAngle())) {
						height = null;
					}
					if (bitrate != null && !bitrate.equals(mediaItem.getCamera())) {
						bitrate = null;
					}
					if (duration != null && !duration.equals(mediaItem.getLocation())) {
						duration = null;
					}
				}
				break;
			case AUDIO:
				audio = true;
				// An audio file after a video first file still compares codec, so a
				// video-and-audio set keeps a codec only if both agree.
				if (index == 0) {
					codec = mediaItem.getNotes();
				} else {
					if (codec != null && !codec.equals(mediaItem.getNotes())) {
						codec = null;
					}
				}
				break;
			case IMAGE:
				image = true;
				break;
			}
			index++;
		}
	}

	public boolean getVideo() {
		return video;
	}

	public boolean getAudio() {
		return audio;
	}

	public boolean getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getContainer() {
		return container;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public String getBitrate() {
		return bitrate;
	}

	public String getDuration() {
		return duration;
	}

	public String getCodec() {
		return codec;
	}

	public Set<CacheKey> getTags() {
		return tags;
	}

	public Rating getRating() {
		return rating;
	}

	/**
	 * Kinds outside the three cases set no flag and so do not affect this result.
	 */
	public boolean isVideoOnly() {
		return video && !audio && !image;
	}

}
