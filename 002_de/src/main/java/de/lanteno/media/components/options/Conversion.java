/*
 * Bundles one conversion job: a source item, an output file, a preset, and read-only lists of
 * input-stream, output-stream and filter files, plus a one-line text summary.
 */
package de.lanteno.media.components.options;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class Conversion {
  final File output;
  final SourceItem source;
  final TranscodingPreset preset;
  final List<RegularFile> inputStreams;
  final List<RegularFile> outputStreams;
  final List<RegularFile> filters;
  
  public Conversion(SourceItem input, File output, TranscodingPreset opts, List<RegularFile> ril, List<RegularFile> ros, List<RegularFile> filters) {
    this.source = input;
    this.output = output;
    this.preset = opts;
    // Each list is wrapped in a read-only view, not copied, so later changes to the caller's list
    // still show here; a null list throws NullPointerException.
    this.inputStreams = Collections.unmodifiableList(ril);
    this.outputStreams = Collections.unmodifiableList(ros);
    this.filters = Collections.unmodifiableList(filters);
  }
  
  public String describe() {
    return "Converting " + source.getItem().getName() + " to " + output.getName();
  }
}
