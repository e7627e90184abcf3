/*
 * Holds one ALE document: header settings, an ordered map from column header to a function that
 * pulls that field from an entry, and the entries in insertion order. A row is rendered by
 * applying every column function to the entry and joining the results with the delimiter.
 */
package de.lanteno.media.components.ale;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.media.av.FrameRate;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.stream.Collectors;

class AleDocument<T extends AleEntry> {

  private final FieldDelimiter format;
  private final VideoFormat videoFormat;
  private final String audioFormat;
  private final FrameRate frameRate;

  /**
   * Insertion order fixes the column order in both the header line and every row. Putting an
   * existing header again replaces its function but keeps its position.
   */
  private final LinkedHashMap<String, Function<T, String>> columns = Maps.newLinkedHashMap();

  private final LinkedHashSet<T> rows = Sets.newLinkedHashSet();

  AleDocument(@Nonnull final FieldDelimiter format, @Nonnull final VideoFormat videoFormat,
      @Nullable final String audioFormat, @Nonnull final FrameRate frameRate
  ) {
    this.format = format;
    this.videoFormat = videoFormat;
    this.audioFormat = audioFormat;
    this.frameRate = frameRate;
  }

  @Nonnull FieldDelimiter getFormat() {
    return format;
  }

  @Nonnull VideoFormat getVideoFormat() {
    return videoFormat;
  }

  @Nullable String getAudioFormat() {
    return audioFormat;
  }

  @Nonnull FrameRate getFrameRate() {
    return frameRate;
  }

  LinkedHashMap<String, Function<T, String>> getColumns() {
    return columns;
  }

  AleDocument<T> addColumn(final String header, final Function<T, String> field) {
    this.columns.put(header, field);
    return this;
  }

  LinkedHashSet<T> getRows() {
    return rows;
  }

  /**
   * Duplicates are found by containsRow's equals scan rather than by the set's own lookup, so
   * entries that are equal under equals are rejected whatever their hash codes.
   */
  boolean addRow(final T row) {
    if (containsRow(row)) {
      return false;
    } else {
      return rows.add(row);
    }
  }

  boolean containsRow(final T row) {
    // This is a linear scan, so adding n rows costs quadratic time overall.
    return rows.stream().anyMatch(element -> element.equals(row));
  }

  /**
   * Null field values become empty strings, e.g. the values A, null and B give A, an empty field
   * and B, separated by tabs.
   */
  String formatRow(final T row) {
    return columns.values().stream()
        .map(columnFormatter -> columnFormatter.apply(row))
        .map(Strings::nullToEmpty)
        .collect(Collectors.joining(format.toString()));
  }

}
