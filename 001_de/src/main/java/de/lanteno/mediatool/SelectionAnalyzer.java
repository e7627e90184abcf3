/*
 * Analyzes a selection of browser items once, in the constructor, and answers every later question
 * from the stored results. It records whether the selection is empty or single, which media types
 * it contains, and which tags all items or at least one item carry. Later changes to the passed
 * sequence show up only in selection(), not in the flags or tag lists. Tag lists are sorted in
 * ascending order and returned as fresh copies.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.base.Comparators;
import de.lanteno.content.MediaType;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.filter.ViewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class SelectionAnalyzer implements SelectionModel<ViewItem> {

    private final Sequence<ViewItem> selection;
    private Logger log = LoggerFactory.getLogger(this.getClass().getName());
    private final boolean isEmpty;
    private boolean isSingle;
    private boolean hasVideo;
    private boolean hasAudio;
    private boolean hasImage;
    private boolean isVideoOnly;
    private boolean isAudioOnly;
    private boolean isImageOnly;
    private boolean isTimeBased;
    private List<MediaItemId> allTags;
    private List<MediaItemId> someTags;

    public SelectionAnalyzer(Sequence<ViewItem> selection) {
        Preconditions.checkNotNull(selection, "selection is null");
        this.selection = selection;
        Stopwatch stp = Stopwatch.createStarted();
        this.isSingle = selection.size() == 1;
        this.isEmpty = selection.size() == 0;
        Set<MediaItemId> tagsAny = null;
        Set<MediaItemId> tagsAll = new HashSet<>();

        for (ViewItem topThumb : selection) {
            Set<MediaItemId> tags = topThumb.getTags();
            // tagsAny holds the intersection: it starts from the first item's tags and is narrowed
            // by each later item, and once it is empty retainAll is skipped. Example: items tagged
            // {a,b} and {b,c} give {b} here and {a,b,c} in tagsAll.
            if (tagsAny == null) {
                tagsAny = new HashSet<>(tags);
            } else if (!tagsAny.isEmpty()) {
                tagsAny.retainAll(tags);
            }
            tagsAll.addAll(tags);

            // A media type other than video, audio or image sets no flag.
            MediaType format = topThumb.getFormat().getMediaType();
            if (MediaType.VIDEO == format) {
                this.hasVideo = true;
            } else if (MediaType.AUDIO == format) {
                this.hasAudio = true;
            } else if (MediaType.IMAGE == format) {
                this.hasImage = true;
            }
        }

        // An empty selection never enters the loop, so the intersection is still null and becomes
        // an empty set.
        if (tagsAny == null) {
            tagsAny = Collections.emptySet();
        }

        this.allTags = new ArrayList<>(tagsAny);
        Collections.sort(this.allTags, Comparators.ascendingOrder());
        this.someTags = new ArrayList<>(tagsAll);
        Collections.sort(this.someTags, Comparators.ascendingOrder());
        // Each only-flag needs exactly one type present, so an empty selection sets none of them.
        // isTimeBased allows video and audio together but no image: video plus audio counts as
        // time based, yet as neither video-only nor audio-only.
        this.isVideoOnly = this.hasVideo && !this.hasAudio && !this.hasImage;
        this.isAudioOnly = this.hasAudio && !this.hasVideo && !this.hasImage;
        this.isImageOnly = this.hasImage && !this.hasAudio && !this.hasVideo;
        this.isTimeBased = (this.hasVideo || this.hasAudio) && !this.hasImage;
        this.log.debug(MarkerFactory.getMarker("performance"), "Analyzed selection in {}", stp);
        this.log.debug("tags all have: {}", this.allTags);
        this.log.debug("tags some have: {}", this.someTags);
    }

    public boolean isSingleSelection() {
        return this.isSingle;
    }

    public boolean isEmptySelection() {
        return this.isEmpty;
    }

    public boolean hasVideoItems() {
        return this.hasVideo;
    }

    public boolean hasAudioItems() {
        return this.hasAudio;
    }

    public boolean hasImageItems() {
        return this.hasImage;
    }

    public boolean isVideoOnlySelection() {
        return this.isVideoOnly;
    }

    public boolean isAudioOnlySelection() {
        return this.isAudioOnly;
    }

    public boolean isImageOnlySelection() {
        return this.isImageOnly;
    }

    public boolean isTimeBasedSelection() {
        return this.isTimeBased;
    }

    public List<MediaItemId> getAllTags() {
        // Returning a copy keeps callers from changing the stored sorted list.
        return new ArrayList<>(this.allTags);
    }

    public List<MediaItemId> getSomeTags() {
        return new ArrayList<>(this.someTags);
    }

    @Override
    public Sequence<ViewItem> selection() {
        return this.selection;
    }
}
