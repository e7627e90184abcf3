/*
 * Describes the P2 folder layout. A static map gives each folder type's path relative to the media
 * root, and ClipMetadataLoader and ShotInfoSerializer use it to resolve files. getInstance builds
 * a single shared instance on first use and registers it under its id. Layout detection looks for
 * the first suitably named clip XML file whose root element is P2Main. Handlers for matching roots
 * are ClipMetadataLoader objects, and their shots are written and read by ShotInfoSerializer.
 */
package de.lanteno.media.components.p2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.lanteno.content.Folder;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.format.FolderFormat;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.Serializer;
import de.lanteno.xml2.XmlText;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles media folder layout for Panasonic P2.
 */
public class P2Format extends FolderFormat {

  /**
   * Package-private so the loader and the serializer can resolve folders; it is filled once in the
   * static block below.
   */
  static final Map<FolderType, String> FOLDER_PATHS = Maps.newHashMap();
  private static final List<String> EXTENSIONS;
  private static P2Format INSTANCE = null;
  private Logger log = LoggerFactory.getLogger(P2Format.class);
  private static final String ROOT_ELEMENT = "P2Main";
  /**
   * Matches names such as "0001AB.XML" (four digits, then two digits or capitals) or
   * "123ABCDE.XML" (three digits, then five). The match is case-sensitive, so "0001ab.xml" fails.
   */
  private static final String CLIP_FILE_PATTERN = "^(\\d{4}[0-9A-Z]{2}|\\d{3}[0-9A-Z]{5})\\.XML$";

  static {
    FOLDER_PATHS.put(FolderType.AUDIO, "CONTENTS/AUDIO");
    FOLDER_PATHS.put(FolderType.AVCLIP, "CONTENTS/AVCLIP");
    FOLDER_PATHS.put(FolderType.CLIP, "CONTENTS/CLIP");
    FOLDER_PATHS.put(FolderType.ICON, "CONTENTS/ICON");
    FOLDER_PATHS.put(FolderType.PROXY, "CONTENTS/PROXY");
    FOLDER_PATHS.put(FolderType.VIDEO, "CONTENTS/VIDEO");
    FOLDER_PATHS.put(FolderType.VOICE, "CONTENTS/VOICE");
    EXTENSIONS = Lists.newArrayList("mxf", "bmp", "wav", "mp4", "mov");
  }

  private P2Format(String id, List<String> paths) {
    super(id, paths, EXTENSIONS);
  }

  public static MediaFormat getInstance() {
    if (INSTANCE == null) {
      // The order of the values follows HashMap iteration, so the order of the path list is not
      // fixed.
      List<String> paths = FOLDER_PATHS.values().stream().collect(Collectors.toList());
      INSTANCE = new P2Format("PANASONIC_P2", paths);
      // Runs only while INSTANCE is null, so later calls return the same object without
      // registering it again.
      register("PANASONIC_P2", INSTANCE, maxDepth(paths));
    }
    return INSTANCE;
  }

  @Override
  public MediaHandler createHandler(Folder root) {
    return new ClipMetadataLoader(root, this);
  }

  @Override
  protected boolean matchesLayout(Folder root) {
    Folder clipFolder = root.resolveFolder(FOLDER_PATHS.get(FolderType.CLIP));
    if (clipFolder.exists()) {
      try (Listing<RegularFile> files = clipFolder.listFiles()) {
        // Only the first matching file in listing order is checked; other files are ignored,
        // including ones that do not fit the pattern.
        RegularFile first = files.stream().filter(f -> f.getName().matches(CLIP_FILE_PATTERN)).findFirst().orElse(null);
        if (first != null) {
          if (XmlText.isRootElementNamed(first, ROOT_ELEMENT)) {
            return true;
          }
        }
      } catch (Exception e) {
        log.warn("Failed to check first clip metadata file for root element P2Main", e);
      }
    }
    if (log.isTraceEnabled()) {
      log.trace("No clip metadata file with root element P2Main found");
    }
    return false;
  }

  @Override
  public boolean isRaw() {
    return true;
  }

  @Override
  public Serializer getSerializer() {
    return new ShotInfoSerializer();
  }
}
