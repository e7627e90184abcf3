/*
 * Holds the mutable settings for an XML export and passes them to the RenderOptions machinery. The
 * full constructor sets every field once, and each field can be replaced afterwards through its
 * setter, with no checks on nulls or combinations. The two overrides tell RenderOptions which
 * content is included: default content always, and subclips depending on two of the flags.
 */
package de.lanteno.media.components.fcpxml.export;

import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.content.Path2;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.sources.RenderOptions;

import java.io.File;

public class XmlExportOptions extends RenderOptions {

  /**
   * defaults() leaves this null, and nothing here resolves or checks the file.
   */
  private File outputFile;
  private String title;
  private FcpxVersionSpec xmlVersion;
  private boolean writeHeader;
  private boolean indent;
  private boolean overwrite;
  private Path2 sourceBin;
  private boolean includeMetadata;
  private boolean includeComments;
  private boolean compress;
  private Path2 targetBin;
  private boolean allowEmpty;
  private boolean validateXml;
  private boolean useTempFile;
  private Rating rating;

  /**
   * Arguments are stored exactly in parameter order. Because most of them are booleans, swapping
   * two positions still compiles, so check call sites against the order used in defaults().
   */
  public XmlExportOptions(File outputFile,
                          String title,
                          FcpxVersionSpec xmlVersion,
                          boolean writeHeader,
                          boolean indent,
                          boolean overwrite,
                          Path2 sourceBin,
                          boolean includeMetadata,
                          boolean includeComments,
                          boolean compress,
                          Path2 targetBin,
                          boolean allowEmpty,
                          boolean validateXml,
                          boolean useTempFile,
                          Rating rating) {
    
    this.outputFile = outputFile;
    this.title = title;
    this.xmlVersion = xmlVersion;
    this.writeHeader = writeHeader;
    this.indent = indent;
    this.overwrite = overwrite;
    this.sourceBin = sourceBin;
    this.includeMetadata = includeMetadata;
    this.includeComments = includeComments;
    this.compress = compress;
    this.targetBin = targetBin;
    this.allowEmpty = allowEmpty;
    this.validateXml = validateXml;
    this.useTempFile = useTempFile;
    this.rating = rating;
  }

  /**
   * Each call builds a fresh instance, so setter changes on one never reach another. Values in
   * order: no output file, empty title, version V_1_6, header written, no indentation, no
   * overwrite, no source bin, metadata included, comments excluded, no compression, no target bin,
   * empty allowed, no validation, temp file used, rating ONE_STAR.
   */
  public static XmlExportOptions defaults() {
    return new XmlExportOptions(null, "", FcpxVersionSpec.V_1_6, true, false, false, null, true, false, false, null, true, false, true, Rating.ONE_STAR);
  }

  /**
   * Default content is included whatever the fields hold.
   */
  @Override
  protected boolean includesDefault() {
    return true;
  }

  @Override
  protected boolean includesSubclips() {
    // True when either includeComments or allowEmpty is set. With defaults() this is true because
    // allowEmpty is true, even though comments are off.
    return this.includeComments || this.allowEmpty;
  }

  public File getOutputFile() {
    return outputFile;
  }

  public void setOutputFile(File outputFile) {
    this.outputFile = outputFile;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public FcpxVersionSpec getXmlVersion() {
    return xmlVersion;
  }

  public void setXmlVersion(FcpxVersionSpec xmlVersion) {
    this.xmlVersion = xmlVersion;
  }

  public boolean isWriteHeader() {
    return writeHeader;
  }

  public void setWriteHeader(boolean writeHeader) {
    this.writeHeader = writeHeader;
  }

  public boolean isIndent() {
    return indent;
  }

  public void setIndent(boolean indent) {
    this.indent = indent;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public Path2 getSourceBin() {
    return sourceBin;
  }

  public void setSourceBin(Path2 sourceBin) {
    this.sourceBin = sourceBin;
  }

  public boolean isIncludeMetadata() {
    return includeMetadata;
  }

  public void setIncludeMetadata(boolean includeMetadata) {
    this.includeMetadata = includeMetadata;
  }

  public boolean isIncludeComments() {
    return includeComments;
  }

  public void setIncludeComments(boolean includeComments) {
    this.includeComments = includeComments;
  }

  public boolean isCompress() {
    return compress;
  }

  public void setCompress(boolean compress) {
    this.compress = compress;
  }

  public Path2 getTargetBin() {
    return targetBin;
  }

  public void setTargetBin(Path2 targetBin) {
    this.targetBin = targetBin;
  }

  public boolean isAllowEmpty() {
    return allowEmpty;
  }

  public void setAllowEmpty(boolean allowEmpty) {
    this.allowEmpty = allowEmpty;
  }

  public boolean isValidateXml() {
    return validateXml;
  }

  public void setValidateXml(boolean validateXml) {
    this.validateXml = validateXml;
  }

  public boolean isUseTempFile() {
    return useTempFile;
  }

  public void setUseTempFile(boolean useTempFile) {
    this.useTempFile = useTempFile;
  }

  public Rating getRating() {
    return rating;
  }

  public void setRating(Rating rating) {
    this.rating = rating;
  }

}
