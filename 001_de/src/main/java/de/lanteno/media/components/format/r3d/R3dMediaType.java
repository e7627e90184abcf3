/*
 * Describes the R3D media format as a StructureFormat. It has regex patterns for RDM and RDC
 * names, the file extensions it covers, and one lazily created instance that the first getInstance
 * call registers with StructureFormat under "R3D". It hands out R3dMediaResolver handlers and
 * R3dStateCodec serializers, reports itself raw and single-file, and tries its own layout test
 * before the inherited one.
 */
package de.lanteno.media.components.format.r3d;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Folder;
import de.lanteno.media.components.format.FolderPath;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.Serializer;
import de.lanteno.media.components.format.StructureFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class R3dMediaType extends StructureFormat {

    /**
     * The linked map keeps insertion order, so getInstance lists the RDM pattern before the RDC
     * pattern in its folder path.
     */
    static final Map<R3dFileKind, String> patterns = Maps.newLinkedHashMap();

    static {
        patterns.put(R3dFileKind.RDM, ".+\\.RDM$");
        patterns.put(R3dFileKind.RDC, ".+\\.RDC$");
    }

    static final String typeName = "R3D";

    /**
     * Extensions passed to the StructureFormat constructor: camera files, proxy movies and audio.
     */
    private static final List<String> extensions2 =  Lists.newArrayList(
            "R3D",
            "mov",
            "wav"
    );

    private static R3dMediaType instance = null;

    /**
     * The first call builds one FolderPath from both patterns in map order, creates the instance
     * and registers it with the depth from maxDepth. Later calls return that same object.
     */
    public static MediaFormat getInstance() {
        if (instance == null) {
            List<String> folderPathPatterns = patterns.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
            ArrayList<FolderPath> folderPaths =  Lists.newArrayList(new FolderPath(folderPathPatterns));
            instance = new R3dMediaType(
                    typeName,
                    folderPaths
            );
            StructureFormat.register(typeName, instance, maxDepth(folderPaths));
        }
        return instance;
    }

    protected R3dMediaType(String name, List<FolderPath> paths) {
        super(name, paths, extensions2);
    }

    @Override
    public MediaHandler createHandler(Folder rootFolder) {
        return new R3dMediaResolver(rootFolder, this);
    }

    @Override
    public boolean isRaw() {
        return true;
    }

    @Override
    public Serializer getSerializer() {
        return new R3dStateCodec();
    }

    @Override
    protected boolean matchesLayout(Folder folder) {
        // A folder matches here when its structure matches the RDC path and its own name does not
        // match the RDM pattern. For example, a folder named "A001.RDM" is passed on to the
        // inherited check. Both patterns are case-sensitive and need the uppercase suffix.
        boolean matchedByR3DFileName = matchesStructure(folder, new FolderPath(patterns.get(R3dFileKind.RDC)))
                && !(folder.getName().matches(patterns.get(R3dFileKind.RDM)));
        if (matchedByR3DFileName)
            return true;
        return super.matchesLayout(folder);
    }

    @Override
    public boolean isSingleFile() {
        return true;
    }
}
