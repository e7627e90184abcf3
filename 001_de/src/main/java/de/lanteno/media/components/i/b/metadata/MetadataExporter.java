/*
 * Builds one XML document of descriptive metadata across an export run and writes it to the export
 * file. onItemsChanged starts a fresh root element, so it must run before anything is added or
 * saved. Loaded results, failed results and picture records all go through exportItem. getResult
 * writes the collected tree as pretty-printed UTF-8 XML.
 */
package de.lanteno.media.components.i.b.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.ContentRecord;
import de.lanteno.media.components.metadata.DescriptiveMetaData.ContextInfo;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.media.components.export.ExportProvider;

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

/**
 * Collects the descriptive metadata of exported items and writes it to an XML file.
 */
public class MetadataExporter extends ExportProvider {
  
  private final Logger log = LoggerFactory.getLogger(MetadataExporter.class);

  private final DescriptiveMetadataStore context;

  /**
   * Null until onItemsChanged runs. Adding or saving before then fails.
   */
  private Element root;

  @Inject
  public MetadataExporter(DescriptiveMetadataStore context) {
    this.context = context;
  }

  @Override
  public void onItemsChanged(List items, List markers) {
    root = new Element("descriptive-metadata-export");
  }

  @Override
  public void onLoaded(ContainerResult result) {
    exportItem(result);
  }

  @Override
  public void onFailed(ContainerResult result) {
    exportItem(result);
  }

  @Override
  public void onEvent(final PictureRecord item) {
    exportItem(item);
  }

  private void exportItem(ContentRecord result) {
    DescriptiveMetaData md = result.getDescriptiveMetaData();
    // Records without descriptive metadata add nothing to the document.
    if (md != null) {
      try {
        RegularFile item = result.getContent();
        md.setContextInfo(new ContextInfo(item.toUrl(), item.getCreationTime(), item.getSize()));
      } catch (Exception e) {
        log.warn("Could not update context info for item {}", LogFormatter.describe((Object) result.getContent()), e);
      }
      Element e = this.context.toElement(md);
      root.addContent(e);
    }
  }

  @Override
  public void onFinish() {
    // NOP
  }

  /**
   * Lets IOException from opening or writing the file propagate without a throws clause. The
   * return type Void lets getResult return it directly.
   */
  @SneakyThrows
  public Void saveToFile() {
    try (FileOutputStream fos = new FileOutputStream(getFile())) {
      XMLOutputter o = new XMLOutputter(Format.getPrettyFormat());
      o.output(root, new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));
    }
    return null;
  }
  
  @Override
  public Object getResult() {
    // Each call writes the file again from the current tree and returns null.
    return saveToFile();
  }

}
