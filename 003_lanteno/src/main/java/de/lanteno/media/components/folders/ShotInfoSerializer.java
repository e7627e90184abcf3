/*
 * Extends the folder serializer to store each shot of a container as a shot-info element. Each
 * element lists the shot's essence files by their path relative to the container root, plus
 * descriptive metadata when a codec is set. Deserializing gets a fresh container from the format,
 * rebuilds ShotInfo objects in element order and installs them with setShots. Subclasses hook in
 * through writeShotExtras, readShotExtras and createShotInfo.
 */
package de.lanteno.media.components.folders;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.DescriptiveMetadataXml;
import de.lanteno.xml.ValueParseException;

import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShotInfoSerializer extends FolderContainerSerializer {
    private static final Logger logger = LoggerFactory.getLogger(ShotInfoSerializer.class);
    private static final String SHOT_INFO_ELEMENT = "shot-info";
    private static final String PATH_ATTRIBUTE = "path";
    private static final String ESSENCE_ELEMENT = "essence";
    /**
     * Stays null with the no-argument constructor; metadata is then neither written nor read.
     */
    private DescriptiveMetadataXml metadataXmlCodec;

    public ShotInfoSerializer() {
    }

    public ShotInfoSerializer(DescriptiveMetadataStore metadataManager) {
        this.metadataXmlCodec = new DescriptiveMetadataXml(metadataManager);
    }

    /**
     * Keeps only the segments after the root's segment count. With a root path of one segment
     * "Card" and the essence Card/CLIP/A001.mxf, subpath(1, 3) yields "CLIP" and "A001.mxf", which
     * are joined with the separator.
     */
    protected Element essenceToElement(RegularFile essence, MediaContainer parentFolder) {
        return new Element(ESSENCE_ELEMENT)
                .setAttribute(PATH_ATTRIBUTE, String.join(FsPath.SEPARATOR, essence.getPath().subpath(parentFolder.getRoot().getPath().size(), essence.getPath().size())));
    }

    /**
     * Resolves the stored relative path against the container root, which reverses
     * essenceToElement.
     */
    protected RegularFile elementToEssence(Element parent, MediaContainer parentFolder) {
        String path = parent.getAttributeValue(PATH_ATTRIBUTE);
        return parentFolder.getRoot().resolveFile(path);
    }

    @Override
    public Element serialize(MediaContainer mediaContainer) {
        Element folderContainer = super.serialize(mediaContainer);
        // Every shot is cast to ShotInfo, so the container's shots must be ShotInfo instances, and
        // getShots must not return null.
        for (Clip2 shot : mediaContainer.getShots()) {
            Element shotElement = new Element(SHOT_INFO_ELEMENT);
            for (RegularFile file : ((ShotInfo) shot).getEssences()) {
                shotElement.addContent(essenceToElement(file, mediaContainer));
            }

            DescriptiveMetaData metaData = shot.getShotInfo();
            if (metadataXmlCodec != null && metaData != null) {
                shotElement.addContent(metadataXmlCodec.writeMetadata(metaData));
            }
            // Extras are written after the essences and metadata, before the shot element is
            // attached to the container element.
            writeShotExtras(shotElement, shot, mediaContainer);
            folderContainer.addContent(shotElement);
        }
        return folderContainer;
    }

    /**
     * Allows specialized shot serializers to write additional details
     */
    protected void writeShotExtras(Element shotElement, Clip2 clip2, MediaContainer mediaContainer) {
    }

    @Override
    public MediaContainer deserialize(Element parent, Folder root, MediaFormat format) {
        // The base call ignores the element and builds a new container through format.newFolder;
        // the shots are then read from parent's shot-info children.
        MediaContainer mediaContainer = super.deserialize(parent, root, format);
        List<Clip2> shots = Lists.newArrayList();
        for (Element shotElement : parent.getChildren(SHOT_INFO_ELEMENT)) {
            ShotInfo shotInfo = createShotInfo(mediaContainer);
            for (Element essenceRecord : shotElement.getChildren(ESSENCE_ELEMENT)) {
                shotInfo.addEssence(elementToEssence(essenceRecord, mediaContainer));
            }

            // Only a child named descriptive-metadata is parsed. A ValueParseException is logged
            // as a warning and leaves this shot without metadata, while the remaining shots are
            // still read.
            Element descriptiveMetadata = shotElement.getChild("descriptive-metadata");
            if (metadataXmlCodec != null && descriptiveMetadata != null) {
                try {
                    // keeps the exception handler valid although the parser may declare no ValueParseException
                    if (false) {
                        throw (ValueParseException) null;
                    }
                    shotInfo.setMetadata(metadataXmlCodec.parseMetadata(descriptiveMetadata));
                } catch (ValueParseException e) {
                    logger.warn("Failed to deserialize descriptive metadata", e);
                }
            }

            readShotExtras(shotInfo, shotElement, mediaContainer);
            shots.add(shotInfo);
        }

        // Installs all shots at once; on a ListedShotContainer this also marks the container
        // parsed.
        mediaContainer.setShots(shots);
        return mediaContainer;
    }

    /**
     * Allows specialized shot serializers to extract additional details
     */
    protected void readShotExtras(Clip2 shotInfo, Element shotElement, MediaContainer mediaContainer) {
    }

    /**
     * Allows specialized shot serializers to create their own ShotInfo type
     */
    protected ShotInfo createShotInfo(MediaContainer container) {
        return new ShotInfo(container);
    }
}
