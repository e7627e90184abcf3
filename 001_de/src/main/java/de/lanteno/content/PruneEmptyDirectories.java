/*
 * Deletes a folder in its post-visit callback when listing it yields no entries, and closes the
 * listing afterwards.
 */
package de.lanteno.content;

class PruneEmptyDirectories extends SimpleVisitor {

    @Override
    public VisitResult postVisitFolder(Folder folder) {

        try (Listing listing = folder.listEntries()) {
            if (!listing.iterator().hasNext()) {
                folder.delete();
            }
        }

        return VisitResult.CONTINUE;
    }

}
