/*
 * Keeps a static registry of import formats, each pairing a file extension, a parser that turns a
 * file into ParsedMetadata and a predicate that accepts metadata meant for the format's action. An
 * import calls parseItem, which picks a parser by extension, then findActionClasses, which
 * collects the action classes of every format whose predicate accepts the result. XML formats
 * share one parser behaviour and differ only by root element name. Parsers return null on failure
 * instead of throwing.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.core.feature.AppStore;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.util.Describer;
import de.lanteno.mediatool.importxmp.XmpImporter;
import de.lanteno.mediatool.importfcpxml.FcpXmlImporter;
import de.lanteno.mediatool.importing.DocumentImport;
import de.lanteno.mediatool.csvimport.CsvResolveImport;
import de.lanteno.media.components.csv.CsvMetadataMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used during import to detect and parse input files and to decide on the
 * action class that imports this information.
 *
 * @param <A> The action this format leads to
 */
public class ImportFormat<A extends MetadataImportAction<?>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImportFormat.class);

  /**
   * Declared before the format constants because static fields initialise in textual order and
   * each register call adds to this set; placed after them it would still be null.
   */
  private static final Set<ImportFormat<?>> REGISTRY = Sets.newHashSet();

  /**
   * An xml with the root element "descriptive-metadata-export"
   */
  private static final ImportFormat<?> DESCRIPTIVE_METADATA = register(
      "xml",
      DocumentImport.class,
      "descriptive-metadata-export");

  /**
   * An xml with the root element "fcpxml"
   */
  private static final ImportFormat<?> FCPXML = register(
      "fcpxml",
      FcpXmlImporter.class,
      "fcpxml");

  /**
   * An xml with the root element "xmeml"
   */
  private static final ImportFormat<?> XMEML = register(
      "xml",
      XmpImporter.class,
      "xmeml");

  /**
   * A csv file
   */
  private static final ImportFormat<?> CSV = register(
      "csv",
      CsvResolveImport.class,
      CsvMetadataMapper.CSV_FORMAT,
      CsvMetadataMapper.UTF16_CHARSET);

  private final String extension;
  private final Class<A> actionClass;
  private final Predicate<ParsedMetadata<?>> matcher;
  private final Function<RegularFile, ParsedMetadata<?>> parser;

  private ImportFormat(
      @Nonnull String extension,
      @Nonnull Class<A> actionClass,
      @Nonnull Predicate<ParsedMetadata<?>> matcher,
      @Nonnull Function<RegularFile, ParsedMetadata<?>> parser) {

    Preconditions.checkArgument(!Strings.isNullOrEmpty(extension), "File extension cannot be null or empty");
    Preconditions.checkNotNull(actionClass, "Action class cannot be null");

    this.extension = extension;
    this.actionClass = actionClass;
    this.matcher = matcher;
    this.parser = parser;
  }

  private static <A extends MetadataImportAction<?>> ImportFormat<A> register(
      @Nonnull String extension,
      @Nonnull Class<A> actionClass,
      @Nonnull String rootElement) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(rootElement), "XML root element cannot be empty");

    ImportFormat<A> format = new ImportFormat<>(extension, actionClass, xmlRootMatcher(rootElement), xmlParser());
    REGISTRY.add(format);
    return format;
  }

  private static <A extends MetadataImportAction<?>> ImportFormat<A> register(@Nonnull String extension, @Nonnull Class<A> actionClass, @Nonnull CSVFormat csvFormat, @Nonnull Charset charset) {
    // Accepts parsed metadata only when it is tagged CSV and its record list is non-null; the
    // records themselves are not inspected.
    ImportFormat<A> format = new ImportFormat<>(extension, actionClass, parsed -> ParsedMetadataType.CSV.equals(parsed.getType()) && parsed.hasContent(), csvParser(csvFormat, charset));
    REGISTRY.add(format);
    return format;
  }

  protected String getExtension() {
    return extension;
  }

  protected Class<A> getActionClass() {
    return actionClass;
  }

  public boolean matches(ParsedMetadata<?> parsed) {
    return matcher.test(parsed);
  }

  public ParsedMetadata<?> parse(@Nonnull RegularFile item) {
    return parser.apply(item);
  }

  public static boolean hasFormatFor(AppStore ctx) {
    // True as soon as the registry holds any format.
    return formats(ctx).findAny().isPresent();
  }

  public static boolean supportsExtension(AppStore ctx, String extension) {
    // Compares case-insensitively, so "XML" and "xml" both find the descriptive-metadata and xmeml
    // formats.
    return formats(ctx)
        .anyMatch(f -> f.getExtension().equalsIgnoreCase(extension));
  }

  static Set<Class<? extends MetadataImportAction<?>>> findActionClasses(AppStore ctx, ParsedMetadata<?> parsed) {
    // For example, a document whose root is "fcpxml" matches only the fcpxml format and yields one
    // action class; metadata no predicate accepts yields an empty set.
    return formats(ctx)
        .filter(f -> f.matches(parsed))
        .map(ImportFormat::getActionClass)
        .collect(Collectors.toSet());
  }

  public static ParsedMetadata<?> parseItem(@Nonnull RegularFile item, AppStore ctx) {
    final String fileExtension = FileUtils.getExtension(item.getName());
    // Two formats use "xml" and the set's iteration order decides which is found first; both hold
    // equivalent XML parsers, so the parsed result does not depend on that choice.
    final Optional<ImportFormat<?>> format = formats(ctx)
        .filter(f -> f.getExtension().equalsIgnoreCase(fileExtension))
        .collect(Collectors.toUnmodifiableList())
        .stream().findFirst();
    // Returns null when no format has the file's extension or when the chosen parser fails.
    return format.map(importFormat -> importFormat.parse(item)).orElse(null);
  }

  private static Stream<ImportFormat<?>> formats(AppStore ctx) {
    return REGISTRY.stream();
  }

  private static Predicate<ParsedMetadata<?>> xmlRootMatcher(@Nonnull String rootElement) {
    return parsed -> {
      // The type check comes before the cast, so CSV metadata or a null payload returns false
      // instead of throwing.
      if (!(parsed.getMetadata() instanceof Document)) {
        return false;
      }
      Document doc = (Document) parsed.getMetadata();
      // Root names compare case-insensitively, so a root named "FCPXML" still matches the fcpxml
      // format.
      return ParsedMetadataType.XML.equals(parsed.getType()) && parsed.hasContent() &&
          rootElement.equalsIgnoreCase(doc.getRootElement().getName());
    };
  }

  private static Function<RegularFile, ParsedMetadata<?>> xmlParser() {
    return item -> {
      try {
        return ParsedMetadata.ofXml(XmlDocuments.parseFile(item, "UTF-8", false));
      } catch (IOException | JDOMException e) {
        LOGGER.error("Error parsing item {} to document", Describer.describe((Object) item), e);
        return null;
      }
    };
  }

  private static Function<RegularFile, ParsedMetadata<?>> csvParser(@Nonnull CSVFormat format, @Nonnull Charset charset) {
    return item -> {
      // Closing the parser through try-with-resources also closes the reader and the file's input
      // stream; text is decoded with the charset given at registration.
      try (final CSVParser parser = format.parse(new InputStreamReader(item.openInputStream(), charset))) {
        // All records are read into memory at once, so the returned list stays usable after the
        // parser closes.
        return ParsedMetadata.ofCsv(parser.getRecords());
      } catch (IOException e) {
        LOGGER.error("Error parsing item {} to CSVRecords", Describer.describe((Object) item), e);
        return null;
      }
    };
  }

}
