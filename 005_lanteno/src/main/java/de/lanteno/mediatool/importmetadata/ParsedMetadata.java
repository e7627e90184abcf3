/*
 * Base holder for metadata parsed from an import file: a type tag plus the payload, with
 * subclasses deciding what counts as content and how the format is named. The factories ofXml and
 * ofCsv pick the matching subclass and tag.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.base.FormatNamed;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;
import org.jdom2.Document;

public abstract class ParsedMetadata<T> implements FormatNamed {

  private final ParsedMetadataType type;
  private final T metadata;

  public ParsedMetadata(ParsedMetadataType type, T metadata) {
    this.type = type;
    this.metadata = metadata;
  }

  public T getMetadata() {
    return metadata;
  }

  public ParsedMetadataType getType() {
    return type;
  }

  public abstract boolean hasContent();

  @Override
  public String toString() {
    return "ParsedImportMetadataHolder{" +
        "type=" + type +
        ", metadata=" + metadata +
        '}';
  }

  /**
   * The document is passed twice, as the payload and for the subclass's own field.
   */
  public static ParsedMetadata<Document> ofXml(@Nonnull Document xml) {
    return new XmlParsedMetadata(ParsedMetadataType.XML, xml, xml);
  }

  public static ParsedMetadata<List<CSVRecord>> ofCsv(@Nonnull List<CSVRecord> csv) {
    return new CsvParsedMetadata(ParsedMetadataType.CSV, csv);
  }

}
