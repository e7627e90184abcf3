/*
 * Visitor that collects stored descriptive metadata. For each visited file named
 * descriptive-metadata.xml, it parses the XML with the owning store's serializer. It then adds a
 * pair of the mount point for the metadata's context URL and the metadata itself to a list the
 * caller supplies. DescriptiveMetadataStore.collectMetadata passes in its own list and runs this
 * visitor over the per-item folder, reading the results afterwards.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.content.SimpleVisitor;
import de.lanteno.content.VisitResult;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.xml.XmlDocuments;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

class MetadataItemScanner extends SimpleVisitor {

    /**
     * Raw list shared with the caller. Every added element is a Pair of a MountPoint, possibly
     * null, and a DescriptiveMetaData.
     */
    final List results;
    final DescriptiveMetadataStore owner;

    MetadataItemScanner(DescriptiveMetadataStore owner, List results) {
        super();
        this.owner = owner;
        this.results = results;
    }

    @Override
    @SneakyThrows
    public VisitResult visitFile(RegularFile item) {
        // Exact, case-sensitive name match. Other files pass straight through to the default
        // visit.
        if ("descriptive-metadata.xml".equals(item.getName())) {
            Document doc;
            try {
                doc = XmlDocuments.parseFile(item, "UTF-8",
                                false);
                Element root = doc.getRootElement();
                MountPoint location = null;
                try {
                    DescriptiveMetaData metaData = owner.xmlSerializer.parseMetadata(root);
                    ContextInfo context = metaData.getContextInfo();
                    // The location stays null when there is no context info. A URL that cannot
                    // convert to a File throws, and the item is logged and skipped.
                    if (context != null) {
                        location = owner.itemResolver
                                        .findMountPoint(new File(context.getUrl().toURI()));
                    }
                    results.add(Pair.of(location, metaData));
                } catch (Exception ex) {
                    owner.logger.error("error parsing item " + item.getPath(), ex);
                }
            } catch (JDOMException ex) {
                throw new IOException(ex);
            }
        }
        return super.visitFile(item);
    }
}
