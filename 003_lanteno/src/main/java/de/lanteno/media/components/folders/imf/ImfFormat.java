/*
 * Registers IMF as a media format for folders that hold an assetmap.xml at their top level, and
 * creates an ImfPackageReader for each such folder.
 */
package de.lanteno.media.components.folders.imf;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.media.components.folders.MediaContainer;
import de.lanteno.media.components.folders.MediaFormat;

import java.util.List;

public class ImfFormat extends MediaFormat {
    public static final String ASSET_MAP_FILE_NAME = "assetmap.xml";
    private static ImfFormat instance = null;

    private ImfFormat(String name) {
        super(name, MXF_EXTENSIONS);
    }

    /**
     * Created on the first call, which also registers it under "IMF"; later calls return the same
     * instance.
     */
    public static ImfFormat getInstance() {
        if(instance == null) {
            instance = new ImfFormat("IMF");
            register("IMF", instance, 0);
        }
        return instance;
    }

    @Override
    public MediaContainer newFolder(Folder folder) {
        return new ImfPackageReader(folder, this);
    }

    @Override
    public boolean isAbsolute() {
        return true;
    }

    @Override
    protected boolean detect(Folder folder) {
        return folder.resolveFile(ASSET_MAP_FILE_NAME).exists();
    }

    /**
     * Set during class initialisation, before getInstance can run the constructor, so the
     * constructor sees it filled even though it is declared last.
     */
    private static final List<String> MXF_EXTENSIONS = Lists.newArrayList("mxf");
}
