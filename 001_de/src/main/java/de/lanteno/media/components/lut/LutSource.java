/*
 * A LUT item backed by a file in a LUT folder, built by create, which derives the id from the file
 * path and the title from the file name. The title is then normalized and scanned for known log
 * curve and gamut names followed by a '2' or 'to' and then '709'. A match sets the curve, gamut
 * and color space that the Optional getters report.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.ByteSource;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Represents a lut file from within a lut folder.
 */
public class LutSource implements LutItem {

  /**
   * Path of the source file without its first two segments.
   */
  private final String id;

  private String title;

  private RegularFile source;
  private TransferCurve curve;
  private ColorGamut gamut;
  private TransferCurve colorSpace;
  private ColorGamut outputGamut;

  public LutSource(String id) {
    this.id = id;
  }

  public static LutItem create(RegularFile file) {
    FsPath path = file.getPath();
    // Paths with two or fewer segments are kept whole; longer ones keep the segments from index 2
    // on.
    if (path.size() > 2) {
      path = path.subpath(2, path.size());
    }
    String id = path.toString();
    String title = baseName(file);
    LutSource item = new LutSource(id);
    item.setSource(file);
    item.setTitle(title);
    detect(item, title);
    return item;
  }

  private static void detect(@Nonnull LutSource item, String title) {
    // Lowercases the title and removes underscores, dots, pipes, hyphens and whitespace. Example:
    // 'LogC to Rec709' becomes 'logctorec709', which matches logc, then 'to' at 4, then 709,
    // giving LOG_C with BT_709.
    String normalized = title.toLowerCase(Locale.ENGLISH).replaceAll("[_.|\\-\\s]*", "");
    if (normalized.contains("logc") && matchesInOrder(normalized, "logc", "2|to", "709")) {
      item.curve = TransferCurve.LOG_C;
      item.colorSpace = TransferCurve.BT_709;
    } else if (normalized.contains("vlog") && matchesInOrder(normalized, "vlog", "2|to", "709")) {
      item.curve = TransferCurve.V_LOG;
      item.colorSpace = TransferCurve.BT_709;
    } else if (normalized.contains("slog")) {
      // The Cine checks must run first, because a title such as 'slog3sgamut3cineto709' also
      // matches the plain S-Gamut3 patterns below. Both orders of the curve and gamut names are
      // accepted.
      if (matchesInOrder(normalized, "slog3", "sgamut3", "cine", "2|to", "709")
          || matchesInOrder(normalized, "sgamut3", "cine", "slog3", "2|to", "709")) {
        item.curve = TransferCurve.S_LOG_3;
        item.gamut = ColorGamut.S_GAMUT_3_CINE;
        item.colorSpace = TransferCurve.BT_709;
      } else if (matchesInOrder(normalized, "slog3", "sgamut3", "2|to", "709")
          || matchesInOrder(normalized, "sgamut3", "slog3", "2|to", "709")) {
        item.curve = TransferCurve.S_LOG_3;
        item.gamut = ColorGamut.S_GAMUT_3;
        item.colorSpace = TransferCurve.BT_709;
      } else if (matchesInOrder(normalized, "slog2", "sgamut", "2|to", "709")
          || matchesInOrder(normalized, "sgamut", "slog2", "2|to", "709")) {
        item.curve = TransferCurve.S_LOG_2;
        item.gamut = ColorGamut.S_GAMUT;
        item.colorSpace = TransferCurve.BT_709;
      }
    }
  }

  /**
   * Each needle must be found after the end of the previous match. Alternatives split on '|' are
   * tried in listed order, and the first one present anywhere after pos wins, not the earliest
   * one. An empty needle list returns true.
   */
  private static boolean matchesInOrder(@Nonnull String title, String... needles) {
    int pos = 0;
    for (String needle : needles) {
      String[] tokens = needle.split("\\|");
      int tmp = -1;
      for (String token : tokens) {
        tmp = title.indexOf(token, pos);
        if (tmp >= 0) {
          tmp = tmp + token.length();
          break;
        }
      }
      pos = tmp;
      if (pos < 0) {
        return false;
      }
    }
    return true;
  }

  @Nonnull
  private static String baseName(RegularFile file) {
    String name = file.getName();
    // A null name gives an empty title, which matches no pattern in detect.
    if (name == null) {
      return "";
    }
    // Strips a trailing extension made of letters and turns underscores into spaces, e.g.
    // 'Slog3_to_709.cube' becomes 'Slog3 to 709'.
    return name.replaceAll("\\.[a-zA-Z]*$", "").replaceAll("[_]", " ");
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public LutItem setTitle(String title) {
    this.title = title;
    return this;
  }

  public RegularFile getSource2() {
    return source;
  }

  public void setSource(RegularFile source) {
    this.source = source;
  }

  @Override
  public ByteSource getSource() {
    return source;
  }

  @Override
  public Optional<ColorGamut> getGamut() {
    return Optional.ofNullable(gamut);
  }

  @Override
  public Optional<ColorGamut> getOutputGamut() {
    return Optional.ofNullable(outputGamut);
  }

  @Override
  public Optional<TransferCurve> getCurve() {
    return Optional.ofNullable(curve);
  }

  @Override
  public Optional<TransferCurve> getColorSpace() {
    return Optional.ofNullable(colorSpace);
  }

  @Override
  public String toString() {
    return "LutSource{" + "id='" + id + '\'' + ", title='" + title + '\'' + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    LutSource that = (LutSource) o;

    return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
  }

  @Override
  public int hashCode() {
    return getId() != null ? getId().hashCode() : 0;
  }
}
