/*
 * Handler created by FolderFormat; file membership comes from FlatPathHandler.matches4, while shot
 * handling keeps no state: parse does nothing, findShot and getShots return null, and setShots
 * ignores its argument.
 */
package de.lanteno.media.components.format;

import de.lanteno.base.Pair;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

import java.util.List;

public class FlatFolderHandler extends FlatPathHandler {

    public FlatFolderHandler(Folder root, MediaFormat type) {
        super(root, type);
    }

    @Override
    public void parse() {
    }

    @Override
    public Pair<EssenceRole, ShotInfo> findShot(RegularFile f) {
        return null;
    }

    @Override
    public List<ShotInfo> getShots() {
        return null;
    }

    @Override
    public void setShots(List<ShotInfo> shots) {
    }

}
