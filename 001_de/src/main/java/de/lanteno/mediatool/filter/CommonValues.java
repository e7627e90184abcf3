/*
 * Folds the descriptive metadata of a set of files into one value per field in a single pass: the
 * first relevant file seeds each value, and every later file that disagrees clears it, so a field
 * stays set only when all relevant files agree. Title, description, rating and tags are compared
 * across every file, reel only across video and audio files, and scene, shot, take, angle and
 * camera only across video files. The media-kind flags record which kinds occurred and tell the
 * caller which of these groups apply. With no files, every value stays null, the tags stay empty
 * and all flags stay false.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.collect.CollectionUtils;
import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Metadata values shared by all given files. A value that differs between the
 * files is null, differing tags become an empty set.
 */
class CommonValues {

    /**
     * These flags are set during the loop and also read in it: hasVideo and hasAudio tell whether
     * the current video or audio file is the first of its group.
     */
    private boolean hasVideo;
    private boolean hasAudio;
    private boolean hasImage;

    private String title, description;
    private String scene, shot, take, angle, camera, reel;

    /**
     * This starts as a mutable set filled from the first file; once two files differ it is
     * replaced by an immutable empty set, and later unequal files just assign that empty set
     * again.
     */
    private Set<MediaItemId> tags = new LinkedHashSet<>();
    private Rating rating;

    CommonValues(Iterable<RegularFile> files) {
        int count = 0;
        for (RegularFile f : files) {

            ContentType2 ct;
            try {
                ct = f.getContentType();
            } catch (IOException e) {
                // An unreadable file counts as being of no media kind.
                ct = ContentType2.UNKNOWN;
            }

            DescriptiveMetaData dm = f.adaptTo(DescriptiveMetaData.class);
            Set<MediaItemId> itemTags = new LinkedHashSet<>();
            // The tags are copied into a LinkedHashSet so that the comparison below is set
            // equality and ignores order.
            CollectionUtils.addAll(itemTags, dm.getItems());

            // The first file is marked by count and not by a null check, because null is also the
            // "files differ" marker and may simply be the first file's value.
            if (count == 0) {
                title = dm.getTitle();
                description = dm.getDescription();
                rating = dm.getRating();
                tags.addAll(itemTags);
            } else {
                // A value that is already null stays null: either the files differed earlier or
                // the first file had none, and in both cases there is no common value to keep.
                if (title != null && !title.equals(dm.getTitle())) {
                    title = null;
                }
                if (description != null && !description.equals(dm.getDescription())) {
                    description = null;
                }
                if (this.rating != null && !this.rating.equals(dm.getRating())) {
                    this.rating = null;
                }

                // Example: tags {a, b} and then {b, a} keep {a, b}; a third file with {a} empties
                // the set.
                if (!tags.equals(itemTags)) {
                    tags = Collections.emptySet();
                }
            }

            // The reel is shared by video and audio items: the first of them sets it, and later
            // ones can only clear it.
            MediaType mediaType = ct.getMediaType();
            // This check runs before the switch sets the flags, so for the first video or audio
            // file both flags are still false. Example: audio with reel R1, then video with R1,
            // then video with R2 gives R1, then R1, then null.
            if (mediaType == MediaType.VIDEO || mediaType == MediaType.AUDIO) {
                if (!hasVideo && !hasAudio) {
                    reel = dm.getReel();
                } else if (reel != null && !reel.equals(dm.getReel())) {
                    reel = null;
                }
            }

            // Only video files touch scene, shot, take, angle and camera; media types without a
            // case here change nothing.
            switch (mediaType) {
            case VIDEO:

                if (!hasVideo) {
                    hasVideo = true;
                    scene = dm.getScene();
                    shot = dm.getShot();
                    take = dm.getTake();
                    angle = dm.getAngle();
                    camera = dm.getCamera();
                } else {
                    if (scene != null && !scene.equals(dm.getScene())) {
                        scene = null;
                    }
                    if (shot != null && !shot.equals(dm.getShot())) {
                        shot = null;
                    }
                    if (take != null && !take.equals(dm.getTake())) {
                        take = null;
                    }
                    if (angle != null && !angle.equals(dm.getAngle())) {
                        angle = null;
                    }
                    if (camera != null && !camera.equals(dm.getCamera())) {
                        camera = null;
                    }
                }
                break;
            case IMAGE:
                hasImage = true;
                break;
            case AUDIO:

                hasAudio = true;

                break;
            }

            count++;
        }
    }

    boolean hasVideo() {
        return hasVideo;
    }

    boolean hasAudio() {
        return hasAudio;
    }

    boolean hasImage() {
        return hasImage;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getScene() {
        return scene;
    }

    String getShot() {
        return shot;
    }

    String getTake() {
        return take;
    }

    String getAngle() {
        return angle;
    }

    String getCamera() {
        return camera;
    }

    String getReel() {
        return reel;
    }

    Set<MediaItemId> getTags() {
        return tags;
    }

    Rating getRating() {
        return rating;
    }

    /**
     * Requires at least one video file and no audio or image file; files of other media types do
     * not count against it.
     */
    boolean isVideoOnly() {
        return hasVideo && !hasAudio && !hasImage;
    }
}
