/*
 * Format recognized when each of its FolderPaths can be followed downward from a candidate root
 * through nested subfolders whose names match the patterns in order. create builds it and
 * registers it in MediaFormat.REGISTRY with its longest path as depth. Its handlers are
 * NestedFolderHandler instances, whose matches4 reads these structures back.
 */
package de.lanteno.media.components.format;

import de.lanteno.content.Folder;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StructureFormat extends MediaFormat {
    
    private List<FolderPath> structures;

    protected StructureFormat(String name, List<FolderPath> structures, List<String> mediaExtensions) {
        super(name, mediaExtensions);
        this.structures = structures;
    }
    
    public static MediaFormat create(String name, List<FolderPath> structures, List<String> mediaExtensions) {
        StructureFormat format = new StructureFormat(name, structures, mediaExtensions);
        MediaFormat.register(name, format, maxDepth(structures));
        return format;
    }
    
    public static MediaFormat create(String name, List<FolderPath> structures) {
        return create(name, structures, null);
    }
    
    /**
     * Depth counts patterns, e.g. paths of 2 and 3 names give 3; no paths give 0.
     */
    protected static int maxDepth(List<FolderPath> structures) {
        return structures.stream().map((t) -> t.names.size()).max(Integer::compareTo).orElse(0);
    }

    @Override
    public MediaHandler createHandler(Folder root) {
        return new NestedFolderHandler(root, this);
    }
    
    @Override
    protected boolean matchesLayout(Folder x) {
        // An empty structure list matches any root, and an empty FolderPath always matches.
        return structures.stream().allMatch(st -> matchesFrom(x, st, 0));
    }
    
    protected boolean matchesStructure(Folder x, FolderPath structure) {
        return matchesFrom(x, structure, 0);
    }

    private List<Folder> listChildren(Folder y) {
        // Nothing under a hidden folder is ever matched, since it yields no children.
        if (y.isHidden()) {
            return Collections.emptyList();
        }
        try (Stream<Folder> stream = y.listSubfolders().stream()) {
            return stream.collect(Collectors.toList());
        } catch (Exception ex) {
            // Listing failures surface as a RuntimeException naming this format.
            throw new RuntimeException("Error checking " + name + " folder structure", ex);
        }
    }

    private boolean matchesFrom(Folder root, FolderPath structure, int start) {
        LinkedList<String> path = structure.getNames();
        if (start == path.size()) {
            return true;
        } else {
            // Backtracks: any matching child that completes the rest of the path is enough, e.g.
            // ["Clip", "C\\d+"] needs some child named Clip holding a child like C001.
            return listChildren(root)
                    .stream()
                    .filter(f -> f.getName().matches(path.get(start)))
                    .anyMatch(f -> matchesFrom(f, structure, start + 1));
        }
    }

    public List<FolderPath> getStructures() {
        return structures;
    }
}
