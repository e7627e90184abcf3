/*
 * Wraps parsed CSV records as import metadata, counting any non-null record list, even an empty
 * one, as content.
 */
package de.lanteno.mediatool.importmetadata;

import java.util.List;

import org.apache.commons.csv.CSVRecord;

class CsvParsedMetadata extends ParsedMetadata<List<CSVRecord>> {

  CsvParsedMetadata(ParsedMetadataType type, List<CSVRecord> csvRecords) {
    super(type, csvRecords);
  }

  @Override
  public String getFormatName() {
    return "csv";
  }

  @Override
  public boolean hasContent() {
    return getMetadata() != null;
  }

}
