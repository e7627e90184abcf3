package de.lanteno.mediatool.filter;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.MetadataType;

public class PathFilter extends AbstractFilter {

  private final FsPath folder;
  private final boolean recursive;

  PathFilter(FsPath folder, boolean recursive) {
    super(MetadataType.FILE_DATA);
    this.folder = folder;
    this.recursive = recursive;
  }

  public boolean matches(ViewItem input) {
    final FsPath path = input.getPath();
    // The direct-child test always applies, and recursive mode also accepts when
    // folder.isAncestorOf(path) holds. For folder /a, item /a/x.mov matches in both modes.
    return (recursive && folder.isAncestorOf(path)) || folder.equals(path.getParent());
  }

  public FsPath getFolder() {
    return folder;
  }

  public boolean isRecursive() {
    return recursive;
  }

  @Override
  public String toString() {
    return String.format("[PathPredicate folder: %s, recursive: %s]", folder, recursive);
  }

  @Override
  public boolean apply(ViewItem input) {
    return matches(input);
  }

}
