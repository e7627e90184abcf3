/*
 * Holds the settings for the export job. They cover how duplicate clips are imported, which marker
 * kinds are written, how clip URLs are built, which bins receive clips, and whether metadata and
 * comments are written back. The constructor takes every value at once, and plain setters can
 * change each one afterwards. The overrides tell RenderOptions that default content is always
 * included, and subclips whenever either marker flag is on.
 */
package de.lanteno.media.components.i.d.xmlexport;

import de.lanteno.apple.fcp.library.InsertMode;
import de.lanteno.content.Path2;
import de.lanteno.media.components.sources.RenderOptions;

public class ExportOptions extends RenderOptions {

  /**
   * The export job applies this to each clip as its import action, and a null value leaves the
   * clip's action untouched.
   */
  private InsertMode duplicateMode;
  private boolean subclipMarkers;
  private boolean defaultMarkers;
  private boolean useParentUrl;
  private Path2 folderRoot;
  /**
   * When true, folder-based bins take precedence over the string bin, and folderBinRoot decides
   * how much of the item's folder path becomes bins.
   */
  private boolean useFolderBins;
  private Path2 folderBinRoot;
  /**
   * Only read when useFolderBins is false; an empty stringBin then places clips at library top
   * level.
   */
  private boolean useStringBin;
  private String stringBin;
  private boolean writeMetadata;
  private boolean writeComments;

  public ExportOptions(InsertMode duplicateMode,
                       boolean subclipMarkers,
                       boolean defaultMarkers,
                       boolean useParentUrl,
                       Path2 folderRoot,
                       boolean useFolderBins,
                       Path2 folderBinRoot,
                       boolean useStringBin,
                       String stringBin,
                       boolean writeMetadata,
                       boolean writeComments) {
    
    this.duplicateMode = duplicateMode;
    this.subclipMarkers = subclipMarkers;
    this.defaultMarkers = defaultMarkers;
    this.useParentUrl = useParentUrl;
    this.folderRoot = folderRoot;
    this.useFolderBins = useFolderBins;
    this.folderBinRoot = folderBinRoot;
    this.useStringBin = useStringBin;
    this.stringBin = stringBin;
    this.writeMetadata = writeMetadata;
    this.writeComments = writeComments;
  }

  /**
   * Values in order: ADDIFNOTFOUND import action, subclip and default markers both on, no parent
   * URL, no folder root, no folder bins, no bin root, no string bin, empty bin name, no metadata
   * writing, comments written.
   */
  public static ExportOptions defaults() {
    return new ExportOptions(InsertMode.ADDIFNOTFOUND, true, true, false, null, false, null, false, "", false, true);
  }

  @Override
  protected boolean includesDefault() {
    return true;
  }

  @Override
  protected boolean includesSubclips() {
    // With defaults() both flags are on, so subclips are included; only turning both off excludes
    // them.
    return this.subclipMarkers || this.defaultMarkers;
  }
  

  public InsertMode getDuplicateMode() {
    return duplicateMode;
  }

  public void setDuplicateMode(InsertMode duplicateMode) {
    this.duplicateMode = duplicateMode;
  }

  public boolean isSubclipMarkers() {
    return subclipMarkers;
  }

  public void setSubclipMarkers(boolean subclipMarkers) {
    this.subclipMarkers = subclipMarkers;
  }

  public boolean isDefaultMarkers() {
    return defaultMarkers;
  }

  public void setDefaultMarkers(boolean defaultMarkers) {
    this.defaultMarkers = defaultMarkers;
  }

  public boolean isUseParentUrl() {
    return useParentUrl;
  }

  public void setUseParentUrl(boolean useParentUrl) {
    this.useParentUrl = useParentUrl;
  }

  public Path2 getFolderRoot() {
    return folderRoot;
  }

  public void setFolderRoot(Path2 folderRoot) {
    this.folderRoot = folderRoot;
  }

  public boolean isUseFolderBins() {
    return useFolderBins;
  }

  public void setUseFolderBins(boolean useFolderBins) {
    this.useFolderBins = useFolderBins;
  }

  public Path2 getFolderBinRoot() {
    return folderBinRoot;
  }

  public void setFolderBinRoot(Path2 folderBinRoot) {
    this.folderBinRoot = folderBinRoot;
  }

  public boolean isUseStringBin() {
    return useStringBin;
  }

  public void setUseStringBin(boolean useStringBin) {
    this.useStringBin = useStringBin;
  }

  public String getStringBin() {
    return stringBin;
  }

  public void setStringBin(String stringBin) {
    this.stringBin = stringBin;
  }

  public boolean isWriteMetadata() {
    return writeMetadata;
  }

  public void setWriteMetadata(boolean writeMetadata) {
    this.writeMetadata = writeMetadata;
  }

  public boolean isWriteComments() {
    return writeComments;
  }

  public void setWriteComments(boolean writeComments) {
    this.writeComments = writeComments;
  }
}
