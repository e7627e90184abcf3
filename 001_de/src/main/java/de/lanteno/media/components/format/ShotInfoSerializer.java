/*
 * Extends the type-only folder-media-container element with one shot-info child per shot, holding
 * an essence element per file with its path relative to the handler root, optional descriptive
 * metadata and any subclass attributes. Reading reverses this: the format creates a fresh handler,
 * each shot-info becomes an EssenceShotInfo, and the list goes to setShots so the handler counts
 * as parsed without walking folders. Metadata is written and read only when the serializer was
 * built with a DescriptiveMetadataStore.
 */
package de.lanteno.media.components.format;

import com.google.common.collect.Lists;

import de.lanteno.content.EntryUtils;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.DescriptiveMetadataXml;
import de.lanteno.xml.ImportException;

import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic serializer for shot information that collects all essences and descriptive metadata.
 */
public class ShotInfoSerializer extends FolderContainerSerializer {

    private static final Logger LOG = LoggerFactory.getLogger(ShotInfoSerializer.class);

    private static final String SHOT_INFO_TAG = "shot-info";
    private static final String PATH_TAG      = "path";
    private static final String ESSENCE_TAG   = "essence";

    private DescriptiveMetadataXml metadataSerializer;

    /**
     * Leaves metadataSerializer null, so descriptive metadata is skipped in both directions.
     */
    public ShotInfoSerializer() {
    }
    
    public ShotInfoSerializer(DescriptiveMetadataStore store) {
        this.metadataSerializer = new DescriptiveMetadataXml(store);
    }
    
    /**
     * Returns an element referencing an essence by its path relative to the handler root.
     * 
     */
    protected Element serializeEssence(RegularFile essence, MediaHandler handler) {
        // Paths are relative, so the stored form is resolved against whatever root is later passed
        // to deserialize.
        return new Element(ESSENCE_TAG).setAttribute(PATH_TAG, EntryUtils.relativePath(essence, handler.getRoot()).toString());
    }

    /**
     * Retrieve an essence from a reference in e.g. XML and return the file node.
     * 
     */
    protected RegularFile deserializeEssence(Element e, MediaHandler handler) {
        // Resolves the stored path against the root of the freshly created handler.
        String relativePath = e.getAttributeValue(PATH_TAG);
        return handler.getRoot().resolveFile(relativePath);
    }

    @Override
    public Element serialize(MediaHandler handler) {
        Element output = super.serialize(handler);
        // For a ShotInfoHandler the shots must be parsed or set first, since getShots throws
        // otherwise.
        for (ShotInfo shotInfo : handler.getShots()) {
            Element shotEl = new Element(SHOT_INFO_TAG);
            // Every shot must be an EssenceShotInfo; any other ShotInfo type fails this cast.
            List<RegularFile> essenceList = ((EssenceShotInfo) shotInfo).getEssenceList();
            // Essence order is kept, so the first essence on reading is the first one written.
            for (var essence : essenceList) {
                shotEl.addContent(serializeEssence(essence, handler));
            }
            DescriptiveMetaData metadata = shotInfo.getMetadata();
            if (metadataSerializer != null && metadata != null) {
                shotEl.addContent(metadataSerializer.writeMetadata(metadata));
            }
            // Subclass hook runs after essences and metadata are added and before the element
            // joins the output.
            serializeShotInfo(shotEl, shotInfo, handler);
            output.addContent(shotEl);
        }
        return output;
    }

    @Override
    public MediaHandler deserialize(Element input, Folder root, MediaFormat type) {
        MediaHandler handler = super.deserialize(input, root, type);
        List<ShotInfo> shotInfos = Lists.newArrayList();
        for (Element shotEl : input.getChildren(SHOT_INFO_TAG)) {
            EssenceShotInfo shotInfo = createShotInfo(handler);
            for (Element essenceNameEl : shotEl.getChildren(ESSENCE_TAG)) {
                shotInfo.addEssence(deserializeEssence(essenceNameEl, handler));
            }
            // A missing descriptive-metadata child leaves the shot without metadata.
            Element metadataEl = shotEl.getChild("descriptive-metadata");
            if (metadataSerializer != null && metadataEl != null) {
                try {
                    DescriptiveMetaData metadata = metadataSerializer.parseMetadata(metadataEl);
                    shotInfo.setMetadata(metadata);
                } catch (Exception ex) {
                    LOG.warn("Failed to deserialize descriptive metadata", ex);
                }
            }
            deserializeShotInfo(shotInfo, shotEl, handler);
            shotInfos.add(shotInfo);
        }
        // Marks a ShotInfoHandler as parsed with these shots.
        handler.setShots(shotInfos);
        return handler;
    }

    /**
     * Instantiate a new ShotInfo e.g. for subclassing; defaults to EssenceShotInfo
     * 
     */
    protected EssenceShotInfo createShotInfo(MediaHandler handler) {
        return new EssenceShotInfo(handler);
    }

    /**
     * Add format and type specific attributes in a Formatkind aware Serializers
     * 
     */
    protected void serializeShotInfo(Element shotInfoElement, ShotInfo shotInfo, MediaHandler handler) {
    }
    
    /**
     * Retrieve formatkind and type specific attributes using a Formatkind aware Serializers
     */
    protected void deserializeShotInfo(ShotInfo shotInfo, Element el, MediaHandler handler) {
    }
}
