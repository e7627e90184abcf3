/*
 * Metadata record for one item path, bound to the service that stores it. save writes the record
 * back through that service. delete removes its stored copies and clears the path, after which
 * both save and delete fail with IllegalStateException.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.index.MountPointPath;

class DescriptiveMetadata extends AbstractDescriptiveMetaData {

    private MountPointPath path;

    private FileInfo details;

    final DescriptiveMetadataService owner;

    DescriptiveMetadata(DescriptiveMetadataService owner,MountPointPath path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public FileInfo getDetails() {
        return details;
    }


    void setDimensions(FileInfo fi) {
        this.details = fi;
    }

    @Override
    public void save() {
        Preconditions.checkState(path != null, "attempt to update stale DescriptiveMetaData");
        // A read-only record is passed as null, which deletes its stored copies instead of writing
        // them.
        owner.putItem(path,isReadOnly() ? null : this);
    }

    @Override
    public void delete() {
        Preconditions.checkState(path != null, "attempt to delete stale DescriptiveMetaData");
        details = null;
        owner.writeMetadata(path,null,false, false);
        path = null;
    }
}
