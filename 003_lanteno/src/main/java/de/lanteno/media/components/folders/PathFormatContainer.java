/*
 * Container for path-pattern formats that keeps no shots: essence membership comes from
 * PathContainer, while parsing does nothing and findEssence and getShots return null.
 */
package de.lanteno.media.components.folders;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;

import java.util.List;

public class PathFormatContainer extends PathContainer {

    public PathFormatContainer(Folder root, MediaFormat format) {
        super(root, format);
    }

    @Override
    public void parse() {
    }

    @Override
    public Pair<Clip2.EssenceRole, Clip2> findEssence(RegularFile item) {
        return null;
    }

    @Override
    public List<Clip2> getShots() {
        return null;
    }

    @Override
    public void setShots(List<Clip2> shots) {

    }
}
