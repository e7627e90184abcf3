/*
 * Visitor that gathers visible descriptive files into the caller's list and returns SKIP for
 * hidden or dot-named directories.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.items.Directory;
import de.lanteno.content.RegularFile;
import de.lanteno.items.VisitResult;
import de.lanteno.items.Visitor;

import java.util.List;

class PathCollectingVisitor extends Visitor {
    final List collected;

    PathCollectingVisitor(MetadataImportModel parent, List collected) {
        this.collected = collected;
    }

    @Override
    public VisitResult visitNode(Directory node) {
        if (node.isHidden() || node.getName().startsWith(".")) {
            return VisitResult.SKIP;
        }
        return super.visitNode(node);
    }

    @Override
    public VisitResult visitItem(RegularFile item) {
        // Hidden and dot-named files are left out, but the walk goes on past them.
        if (item.isDescriptive() && !item.isHidden() && !item.getName().startsWith(".")) {
            collected.add(item);
        }
        return super.visitItem(item);
    }
}
