/*
 * Holds the header values, the ordered named column functions and the ordered unique rows of one
 * ALE document. AleExporter defines the columns once, adds rows during export, and writeDocument
 * reads the header values, the column names and the formatRow output.
 */
package de.lanteno.media.components.ale;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.lanteno.media.av.FrameRate;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hilfsklasse zum Schreiben der ALE-Dateien.
 */
class Document2<T extends Entry> {
	private final Separator format;
	private final VideoFormat videoFormat;
	private final String audioFormat;
	private final FrameRate frameRate;
	/**
	 * Insertion order keeps the header and every row aligned; adding an existing name again
	 * replaces its function but keeps its original position.
	 */
	private final LinkedHashMap<String, Function<T, String>> columns = Maps.newLinkedHashMap();
	private final LinkedHashSet<T> rows = Sets.newLinkedHashSet();

	Document2(@Nonnull final Separator format, @Nonnull final VideoFormat videoFormat, @Nullable final String audioFormat, @Nonnull final FrameRate frameRate) {
		super();
		this.format = format;
		this.videoFormat = videoFormat;
		this.audioFormat = audioFormat;
		this.frameRate = frameRate;
	}

	@Nonnull
	Separator getFormat() {
		return this.format;
	}

	@Nonnull
	VideoFormat getVideoFormat() {
		return this.videoFormat;
	}

	@Nullable
	String getAudioFormat() {
		return this.audioFormat;
	}

	@Nonnull
	FrameRate getFrameRate() {
		return this.frameRate;
	}

	LinkedHashMap<String, Function<T, String>> getColumns() {
		return this.columns;
	}

	Document2<T> addColumn(final String name, final Function<T, String> function) {
		this.columns.put(name, function);
		return this;
	}

	LinkedHashSet<T> getRows() {
		return this.rows;
	}

	boolean addRow(final T entry) {
		// Duplicates are detected by a linear equals scan through containsRow rather than by
		// hashing, so the check costs one comparison per stored row.
		return !containsRow(entry) && this.rows.add(entry);
	}

	boolean containsRow(final T entry) {
		return this.rows.stream().anyMatch(e -> e.equals(entry));
	}

	String formatRow(final T entry) {
		// Applies each column function in column order, turns null into an empty string and joins
		// the results with the separator; for example, values A, null and C give A, an empty field
		// and C separated by tabs.
		return this.columns.values().stream().map(f -> f.apply(entry)).map(Strings::nullToEmpty).collect(Collectors.joining(this.format.toString()));
	}

}
