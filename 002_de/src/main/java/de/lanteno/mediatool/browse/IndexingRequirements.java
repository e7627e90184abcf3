/*
 * Describes one indexing need as a path, a recursion flag and the metadata field sets wanted, and
 * tests whether an index request covers exactly that need.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Sets;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.MetadataType;

import java.util.Arrays;

class IndexingRequirements {
    final FsPath path;
    final boolean recursive;
    final MetadataType[] fieldSets;

    IndexingRequirements(FsPath path, boolean recursive, MetadataType[] fieldSets) {
        this.path = path;
        this.recursive = recursive;
        this.fieldSets = fieldSets;
    }

    final boolean matches(IndexRequest request) {
        // Field sets are compared as sets, so their order and repeats don't matter here, while
        // equals and hashCode compare the array element by element in order.
        return path.equals(request.getPath())
                && this.recursive == request.isRecursive()
                && Sets.newHashSet(fieldSets).equals(request.getFieldSets());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexingRequirements that = (IndexingRequirements) o;

        if (recursive != that.recursive) return false;
        if (!this.path.equals(that.path)) return false;
        return Arrays.equals(fieldSets, that.fieldSets);

    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // Standard 31-based combination: with recursive true and a path hash of 2, the running
        // value is 31*2+1 = 63 before the array hash is folded in.
        result = 31 * result + (recursive ? 1 : 0);
        result = 31 * result + Arrays.hashCode(fieldSets);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IndexingRequirements{");
        sb.append("path=").append(path);
        sb.append(", recursive=").append(recursive);
        sb.append(", fieldSets=").append(Arrays.toString(fieldSets));
        sb.append('}');
        return sb.toString();
    }
}
