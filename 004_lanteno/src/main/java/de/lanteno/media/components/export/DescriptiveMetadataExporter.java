/*
 * Collects the descriptive metadata of every video, audio and image record in a run into one XML
 * tree. When the result is requested, it writes that tree as a pretty-printed UTF-8 file. onStart
 * creates a fresh root element, and each record callback appends one child element made by the
 * injected mapper. getResult serialises the tree to the output file given by the base class. The
 * root element is state shared between these calls, so onStart must run before any record arrives.
 */
package de.lanteno.media.components.export;

import de.lanteno.core.MediaItem;
import de.lanteno.media.components.cache.Clip2;
import de.lanteno.media.components.processing.ContextInfo;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.processing.processors.ProcessorBase;
import de.lanteno.media.components.processing.ContentRecord;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.logging.LogFormatter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptiveMetadataExporter extends ProcessorBase {

    private final Logger logger = LoggerFactory.getLogger(DescriptiveMetadataExporter.class);

    /**
     * Turns a record's descriptive metadata into the XML element that is appended under the root.
     */
    private final MediaSession metadataMapper;

    private Element root;


    @Inject
    public DescriptiveMetadataExporter(final MediaSession metadataMapper) {

        this.metadataMapper = metadataMapper;
    }


    @Override
    public void onStart(List items, List frames) {
        // Replacing the root here drops elements from an earlier run; without this call the first
        // record would hit a null root.
        root = new Element("descriptive-metadata-export");
    }


    @Override
    public void onVideo(final VideoRecord video) {
        exportRecord(video);
    }


    @Override
    public void onAudio(final VideoRecord audio) {
        exportRecord(audio);
    }


    @Override
    public void onImage(final PictureRecord image) {
        exportRecord(image);
    }


    private void exportRecord(final ContentRecord<?> content) {

        final Clip2 metaData = content.getDescriptiveMetadata();

        // A record with no descriptive metadata adds nothing to the export.
        if (null != metaData) {
            try {
                final MediaItem item = content.getItem();
                metaData.setContext(new ContextInfo(item.getPath(), item.getName(), item.getType()));
            } catch (IOException e) {
                // A failed context update is only logged, and the metadata is still exported below
                // without the refreshed context.
                logger.warn("Could not update context info for item {}", LogFormatter.describe((Object) content.getItem()), e);
            }

            root.addContent(metadataMapper.toElement(metaData));
        }
    }


    /**
     * Does nothing, so a cancelled run writes no file.
     */
    @Override
    public void onCancel() {
    }


    @SneakyThrows
    public Void writeFile() {

        // Export file
        try (final FileOutputStream fos = new FileOutputStream(getOutputFile())) {
            final XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            xmlOutputter.output(root, new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));
        }
        return null;
    }

    @Override
    public Object getResult() {
        return writeFile();
    }

}
