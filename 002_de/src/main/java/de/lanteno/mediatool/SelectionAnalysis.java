/*
 * Computes, once in the constructor, a fixed summary of a selection of view items: the tags every
 * item has, the tags at least one item has, whether exactly one item is selected, and which media
 * categories occur. The getters only read these stored results, so later changes to the selection
 * are not reflected, while selection() returns the selection object itself.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Comparators;
import de.lanteno.content.MediaCategory;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class SelectionAnalysis implements Selectable<ViewItem> {

    private final Selection<ViewItem> selection;
    private Logger log = LoggerFactory.getLogger(this.getClass().getName());

    public SelectionAnalysis(Selection<ViewItem> selection) {
        Preconditions.checkNotNull(selection, "selection is null");
        this.selection = selection;
        Stopwatch stopwatch = Stopwatch.createStarted();
        single = (selection.size() == 1);
        // Null means no item has been seen yet, so the first item's tags seed the intersection
        // rather than being intersected with an empty set.
        Set<CacheKey> all = null;
        Set<CacheKey> any = new HashSet<>();
        for (ViewItem item : selection) {
            Set<CacheKey> tags = item.getTags();
            if (null == all)
                all = new HashSet<>(tags);
            else if (!all.isEmpty())
                all.retainAll(tags);
            any.addAll(tags);
            // A category other than VIDEO, AUDIO or IMAGE sets no flag.
            final MediaCategory category = item.getContentKind().getCategory();
            if (MediaCategory.VIDEO == category)
                videoFound = true;
            else if (MediaCategory.AUDIO == category)
                audioFound = true;
            else if (MediaCategory.IMAGE == category)
                imageFound = true;
        }
        // An empty selection reaches this point with all still null. The result is two empty tag
        // lists and every flag false.
        if (all == null)
            all = Collections.emptySet();
        commonTags = new ArrayList<>(all);
        Collections.sort(commonTags, Comparators.tagComparator());
        anyTags = new ArrayList<>(any);
        Collections.sort(anyTags, Comparators.tagComparator());

        // For example, one video item and one audio item make mediaWithoutImage true and every
        // only-flag false. Adding one image item makes mediaWithoutImage false as well.
        videoOnly = videoFound && !audioFound && !imageFound;
        audioOnly = audioFound && !videoFound && !imageFound;
        imageOnly = imageFound && !audioFound && !videoFound;
        mediaWithoutImage = (videoFound || audioFound) && !imageFound;

        log.debug(MarkerFactory.getMarker("performance"), "Analyzed selection in {}", stopwatch);
        log.debug("tags all have: {}", commonTags);
        log.debug("tags some have: {}", anyTags);
    }

    private boolean single, videoFound, audioFound, imageFound, videoOnly, audioOnly, imageOnly, mediaWithoutImage;
    private List<CacheKey> commonTags, anyTags;

    public boolean isSingle() {
        return single;
    }

    public boolean hasVideo() {
        return videoFound;
    }

    public boolean hasAudio() {
        return audioFound;
    }

    public boolean hasImage() {
        return imageFound;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean isImageOnly() {
        return imageOnly;
    }

    public boolean isMediaWithoutImage() {
        return mediaWithoutImage;
    }

    /**
     * Returns a new copy on each call, so callers may sort or change it without affecting this
     * analysis.
     */
    public List<CacheKey> getCommonTags() {
        return new ArrayList<>(commonTags);
    }

    public List<CacheKey> getAnyTags() {
        return new ArrayList<>(anyTags);
    }


    @Override
    public Selection<ViewItem> selection() {
        return selection;
    }

}
