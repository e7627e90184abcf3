/*
 * Builds and looks up shot records for folders of R3D clips. createShot turns one folder into an
 * R3dSourceItem: visible .R3D files become essences and .mov files become proxies, each list
 * sorted ascending. parse runs the inherited parse and then also parses paths matching the RDC
 * pattern, and matches4 accepts files under that path as well. findShot needs the inherited parsed
 * flag to be set, then scans the shared shots list for the first shot holding the file and reports
 * the role the file plays there.
 */
package de.lanteno.media.components.format.r3d;

import com.google.common.collect.Lists;

import de.lanteno.base.Comparators;
import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.FolderPath;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.format.ShotInfoHandler;

import java.util.List;
import java.util.Objects;

public class R3dMediaResolver extends ShotInfoHandler {

    public R3dMediaResolver(Folder rootFolder, MediaFormat type) {
        super(rootFolder, type);
    }

    @Override
    protected ShotInfo createShot(Folder folder) {
        List<RegularFile> r3dFiles = Lists.newArrayList();
        List<RegularFile> proxyFiles = Lists.newArrayList();
        // The try-with-resources closes the listing after the loop, and the filter drops null and
        // hidden entries.
        try (Listing<RegularFile> _files = folder.filterFiles(ent -> ent != null && !(ent.isHidden()))) {
            for (RegularFile f : _files) {
                // Extensions are compared case-insensitively, so "a.r3d" and "A.R3D" are both
                // essences; files with any other extension, such as .wav, are left out of the
                // shot.
                if ("R3D".equalsIgnoreCase(FileUtils.getExtension(f.getName()))) {
                    r3dFiles.add(f);
                } else if ("mov".equalsIgnoreCase(FileUtils.getExtension(f.getName()))) {
                    proxyFiles.add(f);
                }
            }
        }
        final R3dSourceItem sourceItem = new R3dSourceItem(this);
        // Sorting before adding fixes the list order, so getFirstEssence and getFirstProxy return
        // the lowest file under Comparators.ascendingOrder.
        r3dFiles.stream()
                .sorted(Comparators.ascendingOrder())
                .forEach(sourceItem::addEssence);
        proxyFiles.stream()
                .sorted(Comparators.ascendingOrder())
                .forEach(sourceItem::addProxy);
        return sourceItem;
    }

    @Override
    public void parse() {
        super.parse();

        parsePath(new FolderPath(R3dMediaType.patterns.get(R3dFileKind.RDC)));
    }

    @Override
    public boolean matches4(RegularFile file) {
        return matchesPath(file, new FolderPath(R3dMediaType.patterns.get(R3dFileKind.RDC)))
                || super.matches4(file);
    }

    @Override
    public Pair<EssenceRole, ShotInfo> findShot(RegularFile file) {
        // Calling this before parsing throws IllegalStateException instead of searching an
        // incomplete list.
        if (!parsed) {
            throw new IllegalStateException("Shot info has not yet been parsed");
        }
        // Each shot is cast to R3dSourceItem, and its roles are tested in order: the first essence
        // gives PRIMARY_ESSENCE, another essence SECONDARY_ESSENCE, the first proxy PROXY, and
        // another proxy PROXY_SECONDARY. Shots without the file map to null and are filtered out,
        // so the result is null when no shot holds it.
        return shots.stream()
                .map(_shot -> {
                    R3dSourceItem shot = (R3dSourceItem)_shot;
                    RegularFile primaryEssence = shot.getFirstEssence();
                    RegularFile proxy = shot.getFirstProxy();
                    if (primaryEssence != null && primaryEssence.equals(file)) {
                        return Pair.of(EssenceRole.PRIMARY_ESSENCE, _shot);
                    } else if (shot.getEssences().contains(file)) {
                        return Pair.of(EssenceRole.SECONDARY_ESSENCE, _shot);
                    } else if (proxy != null && proxy.equals(file)) {
                        return Pair.of(EssenceRole.PROXY, _shot);
                    } else if (shot.getProxies().contains(file)) {
                        return Pair.of(EssenceRole.PROXY_SECONDARY, _shot);
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

}
