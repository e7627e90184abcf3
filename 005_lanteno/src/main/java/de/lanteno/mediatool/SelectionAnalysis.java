/*
 * Summarises a browse selection once, in the constructor. It records the item count, which media
 * types occur, the tags every item shares and the tags any item has. Later changes to the
 * selection do not update these fields, though selection() returns the same object.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionAware;
import de.lanteno.base.Comparators;
import de.lanteno.mediatype.ClientContext;
import de.lanteno.media.components.cache.ItemId;
import de.lanteno.mediatool.browse.BrowseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class SelectionAnalysis implements SelectionAware<BrowseItem> {

    private final Selection<BrowseItem> selection;
    private Logger log = LoggerFactory.getLogger(this.getClass().getName());
    private final boolean noneSelected;
    private boolean singleSelected;
    private boolean hasVideo;
    private boolean hasAudio;
    private boolean hasImage;
    private boolean videoOnly;
    private boolean audioOnly;
    private boolean imageOnly;
    private boolean videoOrAudio;
    /**
     * Tags shared by every item, sorted; empty for an empty selection.
     */
    private List<ItemId> commonTags;
    /**
     * Union of all items' tags, sorted.
     */
    private List<ItemId> anyTags;

    public SelectionAnalysis(Selection<BrowseItem> selection) {
        Preconditions.checkNotNull(selection, "selection is null");
        this.selection = selection;

        Stopwatch stopwatch = Stopwatch.createStarted();

        singleSelected = selection.size() == 1;
        noneSelected = selection.size() == 0;

        // Null until the first item arrives, so that item's tags seed the intersection rather than
        // being intersected with an empty set.
        Set<ItemId> allHave = null;
        Set<ItemId> anyHave = new HashSet<>();
        Iterator<BrowseItem> i = selection.iterator();
        while (i.hasNext()) {
            BrowseItem next = i.next();
            Set<ItemId> thisHas = next.getTags();
            if (allHave == null) {
                allHave = new HashSet<>(thisHas);
            } else {
                // An empty intersection cannot grow again, so further retainAll calls are skipped.
                if (!allHave.isEmpty()) {
                    allHave.retainAll(thisHas);
                }
            }
            anyHave.addAll(thisHas);

            // Types other than VIDEO, AUDIO and IMAGE set no flag and so affect none of the type
            // queries.
            ClientContext element = next.getFormat().getType();
            if (ClientContext.VIDEO == element) {
                hasVideo = true;
            } else if (ClientContext.AUDIO == element) {
                hasAudio = true;
            } else if (ClientContext.IMAGE == element) {
                hasImage = true;
            }
        }
        // An empty selection leaves allHave null, which becomes an empty set here.
        allHave = allHave == null ? Collections.emptySet() : allHave;
        commonTags = new ArrayList<>(allHave);
        Collections.sort(commonTags, Comparators.defaultOrder());

        anyTags = new ArrayList<>(anyHave);
        Collections.sort(anyTags, Comparators.defaultOrder());

        // With one video and one audio item, videoOnly and audioOnly are false and videoOrAudio is
        // true. Adding an image makes videoOrAudio false as well.
        videoOnly = hasVideo && !hasAudio && !hasImage;
        audioOnly = hasAudio && !hasVideo && !hasImage;
        imageOnly = hasImage && !hasAudio && !hasVideo;
        videoOrAudio = (hasVideo || hasAudio) && !hasImage;

        log.debug(MarkerFactory.getMarker("performance"), "Analyzed selection in {}", stopwatch);
        log.debug("tags all have: {}", commonTags);
        log.debug("tags some have: {}", anyTags);
    }

    public boolean isSingleSelected() {
        return singleSelected;
    }

    public boolean isNoneSelected() {
        return noneSelected;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasImage() {
        return hasImage;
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

    public boolean isVideoOrAudio() {
        return videoOrAudio;
    }

    /**
     * Returns a copy, so callers can change it without touching the analysis.
     */
    public List<ItemId> getCommonTags() {
        return new ArrayList<>(commonTags);
    }

    public List<ItemId> getAnyTags() {
        return new ArrayList<>(anyTags);
    }

    @Override
    public Selection<BrowseItem> selection() {
        return selection;
    }
}
