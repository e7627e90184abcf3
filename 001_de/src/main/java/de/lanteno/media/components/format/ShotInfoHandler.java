/*
 * Base for handlers that find shots by walking the format's folder structures below root and
 * building one ShotInfo through createShot for each folder reached at full depth. parse, parsePath
 * or setShots must run before getShots or findShot, which otherwise throw IllegalStateException.
 * findShot then classifies a file as primary or secondary essence of a shot.
 */
package de.lanteno.media.components.format;

import com.google.common.collect.Lists;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class ShotInfoHandler extends NestedPathHandler {

    /**
     * Each parse or parsePath call appends to this list without clearing it.
     */
    protected List<ShotInfo> shots;
    protected boolean parsed = false;

    public ShotInfoHandler(Folder root, MediaFormat format) {
        super(root, format);
        shots = Lists.newArrayList();
    }

    @Override
    public void parse() {
        StructureFormat structureFormat = (StructureFormat) format;
        for (FolderPath folderPath : structureFormat.getStructures()) {
            collectShots(root, folderPath, 0);
        }
        parsed = true;
    }

    protected void parsePath(FolderPath path) {
        collectShots(root, path, 0);
        parsed = true;
    }
    
    /**
     * start indexes the next pattern, and the parameter root is the current folder, not the field;
     * e.g. structure ["Clip", ".*"] creates a shot for every child of each subfolder named Clip.
     */
    private void collectShots(Folder root, FolderPath folderPath, int start) {
        LinkedList<String> matchPath = folderPath.getNames();
        if (start == matchPath.size()) {
            shots.add(createShot(root));
            return;
        }
        String pattern = matchPath.get(start);
        // try-with-resources closes the listing once its children are visited.
        try (Listing<Folder> childList = root.filterSubfolders(new NameMatchPredicate(pattern))) {
            for (Folder child : childList) {
                collectShots(child, folderPath, start + 1);
            }
        }
    }

    protected abstract ShotInfo createShot(Folder root);

    @Override
    public Pair<EssenceRole, ShotInfo> findShot(RegularFile f) {
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        // Shots are checked in list order and the first hit wins; the first essence is tested
        // before the full list, so it gets PRIMARY_ESSENCE even when getEssences also contains it;
        // no hit gives null.
        return shots.stream().map(shot -> {
            RegularFile primaryEssence = shot.getFirstEssence();
            if (primaryEssence != null && primaryEssence.equals(f)) {
                return Pair.of(EssenceRole.PRIMARY_ESSENCE, shot);
            }
            List<RegularFile> secondaryEssences = shot.getEssences();
            if (secondaryEssences.contains(f)) {
                return Pair.of(EssenceRole.SECONDARY_ESSENCE, shot);
            }
            return null;
        }).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public List<ShotInfo> getShots() {
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        return shots;
    }
    
    @Override
    public void setShots(List<ShotInfo> shots) {
        // Lets a handler restored from storage skip the folder walk.
        this.shots = shots;
        this.parsed = true;
    }
}
