/*
 * Builds a shot list by walking down from the container root along each path pattern of the
 * format, which must be a PatternFolder. parse or parseShot fills the list and sets the parsed
 * flag; findEssence and getShots throw until then. setShots replaces the list and marks it parsed.
 * Subclasses decide through createShot how a matched folder becomes a shot.
 */
package de.lanteno.media.components.folders;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.content.Listing;

import jakarta.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class ListedShotContainer extends PathContainer {
    /**
     * Filled by collectShots or replaced by setShots; parse only appends, so calling it twice adds
     * every shot a second time.
     */
    protected List<Clip2> shots;
    protected boolean parsed = false;

    public ListedShotContainer(Folder root, MediaFormat format) {
        super(root, format);
        shots = Lists.newArrayList();
    }

    @Override
    public void parse() {
        // The format is cast to PatternFolder, so any other format type raises ClassCastException
        // here.
        for (PatternFolder.PathPattern pattern : ((PatternFolder) format).getPatterns()) {
            collectShots(root, pattern, 0);
        }
        parsed = true;
    }

    /**
     * Collects shots for one pattern on top of any already collected, then marks the container
     * parsed.
     */
    protected void parseShot(PatternFolder.PathPattern shotPattern) {
        collectShots(root, shotPattern, 0);
        parsed = true;
    }

    /**
     * Depth-first walk where i indexes the next pattern segment; once all segments are consumed,
     * the current folder becomes one shot. Example: segments ["Clips", "Shot.*"] first visit
     * root's subfolders named Clips, then their subfolders whose names match Shot.*, giving one
     * shot per match.
     */
    private void collectShots(Folder folder, PatternFolder.PathPattern pattern, int i) {
        LinkedList<String> segments = pattern.getSegments();
        if (i == segments.size()) {
            shots.add(createShot(folder));
        } else {
            String pathSegment = segments.get(i);
            // Each segment is a regular expression that must match the whole subfolder name;
            // try-with-resources closes the listing after the loop.
            try (Listing<Folder> matching = folder.filterSubfolders(new PathPredicate(pathSegment))) {
                for (Folder match : matching) {
                    collectShots(match, pattern, (i + 1));
                }
            }
        }
    }

    protected abstract Clip2 createShot(Folder folder);

    @Override
    public Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile file) {
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }

        // Checks the shots in list order and stops at the first one that matches. For each shot, a
        // thumbnail equal to the file gives PRIMARY_ESSENCE; otherwise the file being among its
        // secondaries gives SECONDARY_ESSENCE. The result is null if no shot matches.
        return shots.stream()
                .map(s -> {
                    RegularFile thumbnail = s.getThumbnail();
                    if (thumbnail != null && thumbnail.equals(file)) {
                        return Pair.of(Clip2.EssenceRole.PRIMARY_ESSENCE, s);
                    }
                    if (s.getSecondaries().contains(file)) {
                        return Pair.of(Clip2.EssenceRole.SECONDARY_ESSENCE, s);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<Clip2> getShots() {
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        return shots;
    }

    /**
     * Keeps the given list itself rather than a copy, and marks the container parsed without
     * walking any folders.
     */
    @Override
    public void setShots(List<Clip2> shots) {
        this.shots = shots;
        this.parsed = true;
    }

    public static class PathPredicate implements Predicate<Folder> {
        private final String pattern;

        public PathPredicate(String pattern) {
            this.pattern = pattern;
        }

        public boolean test(@Nullable Folder folder) {
            // String.matches requires a full match, so the pattern "A" does not accept the name
            // "AB"; a null folder never matches.
            return folder != null && folder.getName().matches(pattern);
        }

        @Override
        public boolean apply(@Nullable Folder value) {
            return test(value);
        }
    }
}
