/*
 * Visitor that gathers stored metadata records while walking a folder tree. Each file named like
 * the per-item metadata file is parsed and paired with the mount point of the file its details
 * point to.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.base.Pair;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.content.RegularFile;
import de.lanteno.vfs.ResourceVisitor;
import de.lanteno.content.VisitResult;
import de.lanteno.xml.XmlFiles;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

class MetadataCollector extends ResourceVisitor {

    final List items;
    final DescriptiveMetadataService owner;

    MetadataCollector(DescriptiveMetadataService mds, List<Pair<MountPoint, MediaItem>> items) {
        this.owner = mds;
        this.items = items;
    }

    @SneakyThrows
    @Override
    public VisitResult visit(RegularFile f) {
        if ("descriptive-metadata.xml".equals(f.getName())) {
            try {
                Document doc = XmlFiles.readDocument(f, "UTF-8", false);
                Element root = doc.getRootElement();
                MountPoint device = null;
                try {
                    // Reads with a null context. A record that fails to map is logged and skipped,
                    // so one bad file does not stop the walk. Records without details are paired
                    // with a null mount point.
                    MediaItem temp = owner.xmlMapper.readMetadata(null,root);
                    FileInfo fileInfo = ((MediaItem)temp).getDetails();
                    if (fileInfo != null) {
                        device = owner.itemResolver.getMountPointForFile(new File(fileInfo.getUrl().toURI()));
                    }
                    items.add(Pair.of(device, (MediaItem)temp));
                } catch (Exception e) {
                    owner.log.error("error parsing item "+ f.getPath(),e);
                }
            } catch (JDOMException p) {
                throw new IOException(p);
            }
        }
        // Every file, matching or not, returns the base visitor's result.
        return super.visit(f);
    }
}
