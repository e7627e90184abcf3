/*
 * Scans the root folder's visible MXF files and groups them into shots by material package ID, one
 * OpAtomEssence per ID. Within a shot, files are ordered by how many data streams lead their
 * stream list, so the file with the fewest becomes the first, primary essence. parse must run, or
 * setShots be called, before getShots and findShot, which throw IllegalStateException until parsed
 * is set.
 */
package de.lanteno.media.components.format.opatom;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the MXF files directly in the root folder into shots, one per distinct getMaterialPackageId() value.
 */
public class OpAtomShotInfoParser extends MediaHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpAtomShotInfoParser.class);

    /**
     * Filled by parse or replaced wholesale by setShots.
     */
    private List<ShotInfo> shots;

    /** Indicates whether this media handler has parsed the shot list in its root folder. */
    private boolean parsed = false;

    public OpAtomShotInfoParser(Folder root, MediaFormat format) {
        super(root, format);
        shots = Lists.newArrayList();
    }

    @Override
    public boolean matches4(RegularFile entry) {
        // Only files whose parent is exactly the root folder belong to this handler; files in
        // subfolders do not match.
        return root.equals(entry.getParent());
    }

    /**
     * Count the data streams at the start of the given media container.
     *
     * @param container the container to analyse
     * @return the number of streams before the first stream that is not a data track
     */
    private static int countLeadingDataItems(MediaContainer container) {
        // Example: streams DATA, DATA, VIDEO, DATA give 2, since counting stops at the first
        // non-data stream; an empty list or a non-data first stream gives 0.
        List<Stream2> streams = container.getStreams();
        int i = 0;
        for (Stream2 s : streams) {
            if (s.getMediaType() == MediaType.DATA) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    @Override
    @SneakyThrows
    public void parse() {
        // Hidden files and files with other extensions are skipped; the extension test ignores
        // case.
        try (Listing<RegularFile> files = root.filterFiles((f) -> f != null && "MXF".equalsIgnoreCase(FileUtils.getExtension(f.getName())) && !f.isHidden())) {
            Map<String, List<Pair<RegularFile, Integer>>> map = Maps.newHashMap();
            for (RegularFile file : files) {
                try {
                    MediaContainer mc = file.adaptTo(MediaContainer.class);
                    String mpid = mc.getMaterialPackageId();
                    // One file without a material package ID ends the whole parse with no shots. parsed is still
                    // set, so getShots returns an empty list instead of throwing.
                    if (mpid == null) {
                        LOGGER.warn("Abort parsing because no material package ID was found for item {}", file);
                        parsed = true;
                        return;
                    }
                    int leadingDataTracks = countLeadingDataItems(mc);
                    if (map.containsKey(mpid)) {
                        map.get(mpid).add(Pair.of(file, leadingDataTracks));
                    } else {
                        map.put(mpid, Lists.newArrayList(Pair.of(file, leadingDataTracks)));
                    }
                } catch (Exception e) {
                    LOGGER.warn("Error while parsing Op Atom shot info for {}", LogFormatter.describeItem(file), e);
                }
            }
            // Shot order follows HashMap iteration over material package IDs, so it is
            // unspecified.
            for (List<Pair<RegularFile, Integer>> essences : map.values()) {
                // List.sort is stable, so files with equal counts keep their listing order. Counts
                // 2, 0, 1 become 0, 1, 2, making the zero-count file the first essence.
                essences.sort(Comparator.comparingInt(pair -> pair.second));
                OpAtomEssence item = new OpAtomEssence(this);
                essences.forEach(pair -> {
                    item.addEssence(pair.first);
                });
                shots.add(item);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        parsed = true;
    }

    @Override
    public Pair<EssenceRole, ShotInfo> findShot(final RegularFile essenceFile) {
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        // Shots are tried in list order and the first hit wins. The shot's first essence gives
        // PRIMARY_ESSENCE, any other member gives SECONDARY_ESSENCE, and no hit gives null.
        return shots.stream().
                map(shot -> {
                    RegularFile firstEssence = shot.getFirstEssence();
                    if (firstEssence != null && firstEssence.equals(essenceFile)) {
                        return Pair.of(EssenceRole.PRIMARY_ESSENCE, shot);
                    }
                    if (shot.getEssences().contains(essenceFile)) {
                        return Pair.of(EssenceRole.SECONDARY_ESSENCE, shot);
                    }
                    return null;
                }).
                filter(Objects::nonNull).
                findFirst().
                orElse(null);
    }

    @Override
    public List<ShotInfo> getShots() {
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        // Returns the internal list itself, not a copy.
        return shots;
    }

    @Override
    public void setShots(List<ShotInfo> infos) {
        // Replaces the list and marks the handler parsed, so findShot and getShots work without
        // calling parse.
        shots = infos;
        parsed = true;
    }

}
