/*
 * Sequence of folder-name regular expressions from outermost to innermost, copied into a
 * LinkedList that StructureFormat and ShotInfoHandler read forwards and NestedPathHandler reads
 * backwards.
 */
package de.lanteno.media.components.format;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FolderPath {

    LinkedList<String> names;

    public FolderPath(String... names) {
        this.names = Lists.newLinkedList();
        Collections.addAll(this.names, names);
    }

    public FolderPath(List<String> names) {
        this.names = Lists.newLinkedList();
        this.names.addAll(names);
    }
    
    public LinkedList<String> getNames() {
        return names;
    }
}
