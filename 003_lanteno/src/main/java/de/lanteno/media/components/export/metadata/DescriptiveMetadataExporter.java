/*
 * Gathers the descriptive metadata of every AV, audio and picture record into one XML tree. It
 * writes that tree, pretty-printed in UTF-8, to the source file when the result is requested.
 * onStart must run first, because it creates the root element that exportRecord appends to and
 * getResult writes out. onCancel does nothing, so a cancelled run produces no file.
 */
package de.lanteno.media.components.export.metadata;

import de.lanteno.content.Entry;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.sources.MetadataSource;
import de.lanteno.media.components.extraction.ProcessingListener;

import jakarta.inject.Inject;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptiveMetadataExporter extends MetadataSource {

	private final Logger logger = LoggerFactory.getLogger(DescriptiveMetadataExporter.class);

	private Element root;

	private final DescriptiveMetadataStore converter;

	@Inject
	public DescriptiveMetadataExporter(DescriptiveMetadataStore converter) {
		this.converter = converter;
	}

	@Override
	public void onStart(List entries, List markers) {
		root = new Element("descriptive-metadata-export");
	}

	@Override
	public void onAVRecord(ProcessingListener.AVContentRecord record) {
		exportRecord(record);
	}

	@Override
	public void onAudioRecord(ProcessingListener.AVContentRecord record) {
		exportRecord(record);
	}

	@Override
	public void onPictureRecord(ProcessingListener.PictureContentRecord record) {
		exportRecord(record);
	}

	@Override
	public void onCancel() {
	}

	private void exportRecord(ProcessingListener.ContentRecord record) {
		DescriptiveMetaData descriptiveMetaData = record.getDescriptiveMetaData();
		// Records without descriptive metadata add nothing to the export.
		if (descriptiveMetaData != null) {
			try {
				Entry entry = record.getItem();
				// Stamps the item's URL, last-modified value and creation time in milliseconds
				// into the metadata before conversion; if reading them fails, the metadata is
				// still exported without this update.
				descriptiveMetaData.setContextInfo(new DescriptiveMetaData.ContextInfo(entry.toUrl(), entry.getLastModified(), entry.getCreationTime().getTime()));
			} catch (Exception e) {
				// The entry reads its dates through metadata providers, which throw IOException undeclared.
				logger.warn("Could not update context info for item {}", ObjectLabels.label((Object) record.getItem()), e);
			}
			root.addContent(converter.toElement(descriptiveMetaData));
		}
	}

	@Override
	public Void getResult() throws Exception {
		// Each call overwrites the source file with the tree collected since the last onStart.
		try (FileOutputStream out = new FileOutputStream(getSourceFile())) {
			new XMLOutputter(Format.getPrettyFormat()).output(root, new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
		}
		return null;
	}

}
